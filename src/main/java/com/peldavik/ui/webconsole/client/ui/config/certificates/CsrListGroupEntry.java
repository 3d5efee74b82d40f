/*
 * Groups the certificate signing requests that share one state under a header showing the state
 * and a request count. It creates a CsrListEntry for each rendered request, indexed by id. Each
 * entry's expand, selection, menu-action and menu-open events are re-published on group-level
 * observables, with menu actions tagged by request id. The group checkbox and per-row checkboxes
 * keep a set of selected ids. setDetails and setGroupPanelExpanded let the owner control which
 * rows are expanded and how many rows are rendered.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class CsrListGroupEntry extends
    GroupingContainer<CertificateSigningRequest> {

  private final Observable<String> expandCsrObservable;
  private final Observable<IdAndBoolean> csrSelectedObservable;
  private final Observable<Boolean> groupSelectedObservable;
  private final Observable<IdAndValue<MenuKey>> menuActionObservable;
  private final Observable<Boolean> menuOpenObservable;

  /**
   * Only rows that renderEntry has built appear here, so requests that are not rendered have no
   * entry. Lookups by id can therefore return null.
   */
  private Map<String, CsrListEntry> entryMap;
  /**
   * The key is the shared state and the value is the full request list. Both the header count and
   * group selection use this list, not only the rendered rows.
   */
  private Map.Entry<CertificateSigningRequest.CsrState, List<CertificateSigningRequest>> csrGroupMap;
  /**
   * Ids of selected requests, including unrendered ones added by group selection.
   */
  private Set<String> selectedCsrs;
  private VolumeResolver volumeResolver;
  private TenantResolver tenantResolver;

  private int defaultNumberOfRulesToShow;

  private Label csrStatusLabel;
  private OptionsBox csrOptionsBox;
  private Label groupSummaryLabel;

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  public interface Resources extends ClientBundle {
    @Source("css/CsrListGroupEntry.css")
    Css css();

    interface Css extends CssResource {
    }
  }

  public CsrListGroupEntry(
      Map.Entry<CertificateSigningRequest.CsrState, List<CertificateSigningRequest>> entry,
      int defaultNumberOfRulesToShow, VolumeResolver volumeResolver,
      TenantResolver tenantResolver, UserPrivileges userPrivileges) {
    super(userPrivileges);
    this.expandCsrObservable = Observable.createObservable();
    this.csrSelectedObservable = Observable.createObservable();
    this.groupSelectedObservable = Observable.createObservable();
    this.menuActionObservable = Observable.createObservable();
    this.menuOpenObservable = Observable.createObservable();
    this.csrGroupMap = entry;
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
    this.defaultNumberOfRulesToShow = defaultNumberOfRulesToShow;
    this.selectedCsrs = Sets.newHashSet();
    this.entryMap = Maps.newHashMap();
  }

  public HandlerRegistration addExpandObserver(Observer<String> observer) {
    return this.expandCsrObservable.registerObserver(observer);
  }

  public HandlerRegistration addGroupSelectedObserver(Observer<Boolean> observer) {
    return this.groupSelectedObservable.registerObserver(observer);
  }

  public HandlerRegistration addCsrSelectedObserver(Observer<IdAndBoolean> observer) {
    return this.csrSelectedObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuActionObserver(Observer<IdAndValue<MenuKey>> observer) {
    return this.menuActionObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
    return this.menuOpenObservable.registerObserver(observer);
  }

  /**
   * A null request is ignored. The count always comes from the constructor's list, so three
   * requests give "Requests: 3" whichever request is passed in.
   */
  public void setData(CertificateSigningRequest csr, Set<String> selectedCsrs) {
    if (csr == null) {
      return;
    }
    this.csrStatusLabel.setText(Tools.capitalizeFirstLetter(csr.getState().name().toLowerCase()));
    this.groupSummaryLabel.setText("Requests: " + this.csrGroupMap.getValue().size());
    // Rows that have not been rendered are skipped without error.
    if (this.entryMap.containsKey(csr.getCsrIdAsString())) {
      this.entryMap.get(csr.getCsrIdAsString()).setData(csr);
    }
  }

  /**
   * Expands and fills every rendered row whose id is in the collection and collapses the rest. For
   * rendered rows a, b, c and a collection holding only b, row b is expanded while a and c are
   * collapsed and given null details. An empty collection collapses every row.
   */
  public void setDetails(Collection<CertificateSigningRequest> csrs) {
    List<String> entryToExpand = Lists.newArrayList();
    for (CertificateSigningRequest csr : csrs) {
      entryToExpand.add(csr.getCsrIdAsString());
      CsrListEntry entry = this.entryMap.get(csr.getCsrIdAsString());
      if (entry != null) {
        entry.setExpanded(true);
        entry.setDetails(csr);
      }
    }
    for (String key : entryMap.keySet()) {
      if (entryToExpand == null || entryToExpand.isEmpty() || !entryToExpand.contains(key)) {
        this.entryMap.get(key).setExpanded(false);
        this.entryMap.get(key).setDetails(null);
      }
    }
  }

  /**
   * A null argument falls back to the default count. With a default of 5, null renders 5 rows and
   * turns the expand button on, while 0 renders none and turns it off.
   */
  public void setGroupPanelExpanded(@Nullable Integer linesToShow) {
    int lines = this.defaultNumberOfRulesToShow;
    if (linesToShow != null) {
      lines = linesToShow;
    }
    super.setNumberOfEntriesToShow(lines);
    super.renderDefinedNumberOfEntries(this.csrGroupMap.getValue(), lines, true);
    this.csrOptionsBox.enableExpandButton(hasExpandAccess());
    this.csrOptionsBox
        .setExpandButtonValue((lines > 0) ? Boolean.TRUE : Boolean.FALSE);
  }

  public int getDefaultLinesNumber() {
    return this.defaultNumberOfRulesToShow;
  }

  /**
   * Row checkboxes change only for rendered rows, but every request id in the group is added to or
   * removed from selectedCsrs. The group checkbox is then enabled regardless of privileges.
   */
  public void setGroupSelected(boolean isSelected) {
    setSelectedGroupCheckbox(isSelected);
    for (CertificateSigningRequest csr : this.csrGroupMap.getValue()) {
      if (isSelected) {
        this.selectedCsrs.add(csr.getCsrIdAsString());
      } else {
        this.selectedCsrs.remove(csr.getCsrIdAsString());
      }
    }
    this.csrOptionsBox.enableSelectionBox(true);
    this.csrOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
  }

  /**
   * The expand toggle switches between zero rows and the default count and publishes the resulting
   * count on the inherited expandGroupPanelObservable. The group checkbox handler is registered
   * without a privilege check.
   */
  @Override
  protected Widget createOptionsBox() {
    this.csrOptionsBox = new OptionsBox();
    if (hasExpandAccess()) {
      this.csrOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean value) {

          if (!value) {
            CsrListGroupEntry.this.setNumberOfEntriesToShow(0);
          } else {
            CsrListGroupEntry.this.setNumberOfEntriesToShow(CsrListGroupEntry.this.defaultNumberOfRulesToShow);
          }
          CsrListGroupEntry.this.expandGroupPanelObservable.notifyObservers(CsrListGroupEntry.this.getNumberOfEntriesToShow());
        }
      });
    }
    this.csrOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean value) {
        CsrListGroupEntry.this.setGroupSelected(value);
        CsrListGroupEntry.this.groupSelectedObservable.notifyObservers(value);
      }
    });
    return this.csrOptionsBox;
  }

  @Override
  protected Widget createGroupRow() {
    GroupRow.Builder builder = new GroupRow.Builder();

    // Clicking the group header acts as a click on the group's expand button.
    this.addGroupPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        CsrListGroupEntry.this.csrOptionsBox.fireClickExpandButton();
      }
    });

    this.csrStatusLabel = new Label();
    builder.addHeaderLabel(this.csrStatusLabel, 316, 0, 16);

    this.groupSummaryLabel = new Label();
    builder.addDataContextLabel(this.groupSummaryLabel, 316, 0, 16);

    return builder.build();
  }

  /**
   * Each row's events are forwarded with the request's id captured from the final parameter. The
   * row is recorded in entryMap so that setData, setDetails and group selection can reach it
   * later.
   */
  @Override
  protected Widget renderEntry(final CertificateSigningRequest csr) {
    CsrListEntry entry = new CsrListEntry(this.userPrivileges, this.volumeResolver, this.tenantResolver);
    entry.addExpandObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        CsrListGroupEntry.this.expandCsrObservable.notifyObservers(csr.getCsrIdAsString());
      }
    });
    entry.addCsrSelected(new Observer<IdAndBoolean>() {
      @Override
      public void update(IdAndBoolean entry) {
        // Observers are notified before selectedCsrs is updated, so during notification the set
        // still holds the previous selection.
        CsrListGroupEntry.this.csrSelectedObservable.notifyObservers(entry);
        if (entry.getValue()) {
          CsrListGroupEntry.this.selectedCsrs.add(entry.getId());
        } else {
          CsrListGroupEntry.this.selectedCsrs.remove(entry.getId());
        }
      }
    });
    entry.addMenuActionObserver(new Observer<MenuKey>() {
      @Override
      public void update(MenuKey value) {
        CsrListGroupEntry.this.menuActionObservable.notifyObservers(new IdAndValue<MenuKey>(csr
            .getCsrIdAsString(), value));
      }
    });
    entry.addMenuOpenObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean value) {
        CsrListGroupEntry.this.menuOpenObservable.notifyObservers(value);
      }
    });
    this.entryMap.put(csr.getCsrIdAsString(), entry);
    return entry;
  }

  /**
   * The group has no details area of its own, so no details widget is returned.
   */
  @Override
  protected Widget createDetailsWidget() {
    return null;
  }

  private void setSelectedGroupCheckbox(boolean isSelected) {
    for (Map.Entry<String, CsrListEntry> entry : this.entryMap.entrySet()) {
      entry.getValue().setSelected(isSelected);
    }
  }

  /**
   * Uses the same rule as rows: full or read-only access to certificate configuration allows
   * expanding.
   */
  private boolean hasExpandAccess() {
    return this.userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CERTIFICATE_CONFIG,
        UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
  }

}
