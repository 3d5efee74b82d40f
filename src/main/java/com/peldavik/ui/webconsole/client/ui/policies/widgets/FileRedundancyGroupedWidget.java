/*
 * Combines a FileRedundancyPolicyWidget selector with at most one redundancy-details entry, kept
 * in a ScopesContainer under the DETAILS key, plus an "add" label that creates that entry. A
 * change in the selector is pushed into the details entry, and the details entry can push a policy
 * back into the selector. The add label is disabled while an entry exists and re-enabled when the
 * container reports it removed. The getters read the selector and, if present, the details entry.
 * createPolicyWidget builds every part and must have run before any other method.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.policies.EcRedundancyDetailsPolicy;
import com.peldavik.ui.webconsole.shared.policies.FileRedundancyPolicy;
import com.peldavik.ui.webconsole.shared.policies.ReplicationRedundancyDetailsPolicy;

import java.util.List;

import javax.annotation.Nullable;

public class FileRedundancyGroupedWidget extends PolicyWidget {

  public static final FileRedundancyGroupedWidget.WidgetMessages MESSAGES =
      GWT.create(FileRedundancyGroupedWidget.WidgetMessages.class);
  /**
   * Remove clicks from the inner selector's delete label are relayed through here, so callers
   * treat the whole group as one removable policy.
   */
  private final Observable<Void> removePolicyObservable =
      Observable.createObservable();
  private FileRedundancyPolicyWidget redundancyWidget;
  private ScopesContainer<RedundancyDetailsWidget.ScopeKey, RemovableScopeWidget> scopesContainer;
  private AddScopeEntryLabel addFileRedundancyLabel;

  public FileRedundancyGroupedWidget(PolicyWidgetStyle style, UserPrivileges userPrivileges) {
    super(style, userPrivileges);
  }

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> o) {
    return removePolicyObservable.registerObserver(o);
  }

  @Override
  public void setDefaults() {
    // The selector gets its defaults first, so the details entry is then updated with the new
    // default redundancy that getPolicy reads back.
    redundancyWidget.setDefaults();
    RedundancyDetailsWidget redundancyDetailsWidget = getRedundancyDetailsWidgetOrNull();
    if (redundancyDetailsWidget != null) {
      redundancyDetailsWidget.setDefaults();
      redundancyDetailsWidget.updateRedundancyDetails(redundancyWidget.getPolicy().getRedundancy());
    }
  }

  /**
   * A null file policy shows the selector's Undefined item. A details entry is rebuilt only when
   * at least one details policy is given.
   */
  public void setData(FileRedundancyPolicy p, ReplicationRedundancyDetailsPolicy replicationDetailsPolicy, EcRedundancyDetailsPolicy ecDetailsPolicy) {
    if (p != null) {
      redundancyWidget.setData(p);
    } else {
      redundancyWidget.setUndefined(true);
    }

    // Clearing any existing entry first makes repeated calls replace the details rather than add
    // more.
    scopesContainer.removeScopeCellEntries(RedundancyDetailsWidget.ScopeKey.DETAILS);
    if (replicationDetailsPolicy != null || ecDetailsPolicy != null) {
      RedundancyDetailsWidget detailsWidget = createDetailsEntry();
      scopesContainer.addScopeCellEntry(RedundancyDetailsWidget.ScopeKey.DETAILS,
          detailsWidget);
      // The add label is blocked while an entry exists; the container's remove observer re-enables
      // it.
      addFileRedundancyLabel.disableClick(true);
      // Defaults are applied first, and the given policies are applied over them.
      detailsWidget.setDefaults();
      detailsWidget.setData(replicationDetailsPolicy, ecDetailsPolicy);
      // The entry receives the chosen redundancy, or null when no file policy was given.
      detailsWidget.maybeSetMessage(p == null ? null : p.getRedundancy());
    }
  }

  public FileRedundancyPolicy getRedundancyPolicy() {
    return redundancyWidget.getPolicy();
  }

  public ReplicationRedundancyDetailsPolicy getReplicationPolicy() {
    RedundancyDetailsWidget redundancyDetailsWidget = getRedundancyDetailsWidgetOrNull();
    // Null when no details entry exists; the same holds for getEcPolicy.
    return redundancyDetailsWidget == null ? null : redundancyDetailsWidget.getReplicationPolicy();
  }

  public EcRedundancyDetailsPolicy getEcPolicy() {
    RedundancyDetailsWidget redundancyDetailsWidget = getRedundancyDetailsWidgetOrNull();
    return redundancyDetailsWidget == null ? null : redundancyDetailsWidget.getEcPolicy();
  }

  @Override
  public void showOperator(boolean show) {
    // nop
  }

  @Override
  public void setOperatorValue(String operator) {
    // nop
  }

  @Override
  protected Widget createPolicyWidget(PolicyWidgetStyle style) {
    FlowPanel flowPanel = new FlowPanel();

    redundancyWidget = new FileRedundancyPolicyWidget(PolicyWidgetStyle.BLOCK, userPrivileges);
    // Each selection change from the selector, including null for an unparsable value, is
    // forwarded to the details entry if one exists.
    redundancyWidget.addSelectRedundancyObserver(new Observer<FileRedundancyPolicy.Redundancy>() {
      @Override
      public void update(FileRedundancyPolicy.Redundancy r) {
        RedundancyDetailsWidget redundancyDetailsWidget = getRedundancyDetailsWidgetOrNull();
        if (redundancyDetailsWidget != null) {
          redundancyDetailsWidget.updateRedundancyDetails(r);
        }
      }
    });
    redundancyWidget.addRemoveClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        removePolicyObservable.notifyObservers(null);
      }
    });
    redundancyWidget.getElement().getStyle().setMarginBottom(5d, Style.Unit.PX);
    redundancyWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
    flowPanel.add(redundancyWidget);

    scopesContainer = new ScopesContainer<>(false);
    scopesContainer.addScopeCell(RedundancyDetailsWidget.ScopeKey.DETAILS, 1);
    scopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<RedundancyDetailsWidget.ScopeKey, RemovableScopeWidget>>() {
      @Override
      public void update(EnumKeyAndValue<RedundancyDetailsWidget.ScopeKey, RemovableScopeWidget> enumKeyAndValue) {
        // Only removal of the DETAILS entry re-enables the add label.
        switch (enumKeyAndValue.getKey()) {
          case DETAILS:
            addFileRedundancyLabel.disableClick(false);
            break;
          default:
            break;
        }
      }
    });
    // The FIRST_COLUMN_WIDTH left margin lines this up with the label width used by the
    // selector's DialogBoxEntry.
    scopesContainer.getElement().getStyle().setMarginLeft(FIRST_COLUMN_WIDTH, Style.Unit.PX);
    flowPanel.add(scopesContainer);

    // A click builds a fresh entry, registers it, blocks further adds and syncs it with the
    // current selection.
    addFileRedundancyLabel = new AddScopeEntryLabel(MESSAGES.addRedundancyDetails()) {
      @Override
      protected void processClick() {
        RedundancyDetailsWidget scopeWidget = createDetailsEntry();
        scopesContainer.addScopeCellEntry(RedundancyDetailsWidget.ScopeKey.DETAILS,
            scopeWidget);
        addFileRedundancyLabel.disableClick(true);
        scopeWidget.setDefaults();
        // the selection may be undefined, in which case there is no policy
        FileRedundancyPolicy redundancyPolicy = redundancyWidget.getPolicy();
        scopeWidget.updateRedundancyDetails(redundancyPolicy == null ? null : redundancyPolicy.getRedundancy());
      }
    };
    addFileRedundancyLabel.getElement().getStyle().setMarginLeft(FIRST_COLUMN_WIDTH, Style.Unit.PX);
    flowPanel.add(addFileRedundancyLabel);

    return flowPanel;
  }

  /**
   * The entry's fix-redundancy observer writes a policy back into the selector; the selector's
   * setData ignores null, so a null update leaves the selection unchanged.
   */
  private RedundancyDetailsWidget createDetailsEntry() {
    RedundancyDetailsWidget scopeWidget =
        new RedundancyDetailsWidget(userPrivileges);
    scopeWidget.addFixRedundancyObserver(new Observer<FileRedundancyPolicy>() {
      @Override
      public void update(@Nullable FileRedundancyPolicy filePolicy) {
        redundancyWidget.setData(filePolicy);
      }
    });
    scopeWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
    return scopeWidget;
  }

  private RedundancyDetailsWidget getRedundancyDetailsWidgetOrNull() {
    List<RemovableScopeWidget> detailsWidgets =
        scopesContainer.getCellEntries(RedundancyDetailsWidget.ScopeKey.DETAILS);
    // The first entry is cast, since this class only ever adds RedundancyDetailsWidget instances
    // under DETAILS.
    return detailsWidgets.isEmpty() ? null : (RedundancyDetailsWidget) detailsWidgets.get(0);
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("add redundancy details")
    String addRedundancyDetails();
  }
}
