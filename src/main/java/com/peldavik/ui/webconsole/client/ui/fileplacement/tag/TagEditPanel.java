/*
 * A GWT composite for editing a set of tags picked from a predefined list. Each chosen tag is a
 * TagEntryWidget drop-down in a TagScopesContainer cell keyed by EntryType.TAG. An add label below
 * the cell appends an entry preselected to the first predefined tag not yet chosen.
 * setPredefinedTags should come before setData or any add, because both read predefinedTagSet. It
 * also caps the entry count and chooses which bottom label is shown. Adding, removing or editing
 * an entry fires addChangeObservable with null, so listeners re-read getTags.
 */
package com.peldavik.ui.webconsole.client.ui.fileplacement.tag;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class TagEditPanel extends Composite {

  /**
   * Carries no payload: observers receive null and must call getTags for the current state.
   */
  private final Observable<Void> addChangeObservable = Observable.createObservable();

  private TagScopesContainer scopesContainer;
  private AddScopeEntryLabel addTagScope;
  private List<String> predefinedTagSet;
  private int widthInPx;
  private SafeHtml deleteLabelHtml;
  private HTML noTagSetInfo;
  private HTML panelSummary;

  public TagEditPanel() {
    // A width of 0 lets each TagEntryWidget fall back to its 194px minimum. A null label html
    // gives the default delete label.
    this(0, false, null);
  }

  public TagEditPanel(int widthInPx, boolean useFlash, @Nullable SafeHtml deleteLabelHtml) {
    this.widthInPx = widthInPx;
    this.deleteLabelHtml = deleteLabelHtml;

    FlowPanel mainPanel = new FlowPanel();
    mainPanel.getElement().getStyle().setProperty("minHeight", "32px");

    scopesContainer = new TagScopesContainer();

    scopesContainer.addScopeCell(EntryType.TAG);
    // The container's boolean is passed straight to disableClick, so the add label is disabled
    // exactly while the container reports the limit as reached.
    scopesContainer.addLimitIsReachedObserver(new Observer<EnumKeyAndValue<EntryType, Boolean>>() {
      @Override
      public void update(EnumKeyAndValue<EntryType, Boolean> value) {
        addTagScope.disableClick(value.getValue());
      }
    });
    scopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<EntryType, RemovableScopeWidget>>() {
      @Override
      public void update(EnumKeyAndValue<EntryType, RemovableScopeWidget> value) {
        addChangeObservable.notifyObservers(null);
      }
    });

    mainPanel.add(scopesContainer);

    // labels at the bottom of the panel
    FlexTableExtended labelsTable = new FlexTableExtended(0);

    panelSummary = new HTML();
    labelsTable.setWidget(0, 0, panelSummary);

    addTagScope = new AddScopeEntryLabel(MESSAGES.addTag()) {
      @Override
      protected void processClick() {
        // Picks the first predefined tag not already selected. For predefined [a, b, c] with {a}
        // selected, the new entry shows b. If every tag is taken, tagToAdd stays null and the new
        // drop-down gets no explicit selection.
        final Set<String> selectedTags = getTags();
        String tagToAdd = null;
        for (String tag : predefinedTagSet) {
          if (!selectedTags.contains(tag)) {
            tagToAdd = tag;
            break;
          }
        }

        final TagEntryWidget tagEntryWidget = createTagEntryWidget(tagToAdd);

        scopesContainer.addScopeCellEntry(EntryType.TAG, tagEntryWidget);
        addChangeObservable.notifyObservers(null);

        // Applied after the entry is in the container, so only the newly added row carries the
        // flash style.
        if (useFlash) {
          tagEntryWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
        }
      }
    };
    // Starts disabled and hidden; only setPredefinedTags with a non-empty list makes it visible,
    // and only the limit observer toggles its click state.
    addTagScope.disableClick(true);
    addTagScope.setVisible(false);
    addTagScope.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    labelsTable.setWidget(1, 0, addTagScope);

    noTagSetInfo = new HTML(MESSAGES.noPredefinedTags());
    noTagSetInfo.setVisible(false);
    labelsTable.setWidget(2, 0, noTagSetInfo);

    mainPanel.add(labelsTable);

    initWidget(mainPanel);
  }

  public HandlerRegistration addChangeObserver(Observer<Void> observer) {
    return addChangeObservable.registerObserver(observer);
  }

  public void setPredefinedTags(List<String> predefinedTagSet) {
    this.predefinedTagSet = predefinedTagSet;
    // The limit equals the number of predefined tags, with 0 for null, so there can be no more
    // rows than distinct tags. Existing rows keep the lists they were built with.
    scopesContainer.setScopeCellEntryLimit(EntryType.TAG, predefinedTagSet == null ? 0 : predefinedTagSet.size(), true);
    noTagSetInfo.setVisible(predefinedTagSet == null || predefinedTagSet.isEmpty());
    addTagScope.setVisible(predefinedTagSet != null && !predefinedTagSet.isEmpty());
  }

  /**
   * Clears first, so null or empty input, or a call made before predefined tags are set, leaves
   * the panel empty. Unknown or empty tags are dropped: predefined [a, b] with tags [b, x, ""]
   * gives one row b. Duplicates are not removed, and no change notification is fired.
   */
  public void setData(List<String> tags) {
    this.scopesContainer.clearScopeCells();

    if (tags == null || tags.isEmpty() || predefinedTagSet == null || predefinedTagSet.isEmpty()) {
      return;
    }

    for (String tag : tags) {
      if (!Strings.isNullOrEmpty(tag) && predefinedTagSet.contains(tag)) {
        scopesContainer.addScopeCellEntry(EntryType.TAG, createTagEntryWidget(tag));
      }
    }
  }

  /**
   * Collects into a HashSet, so duplicate rows collapse and order is lost. Rows with no selection
   * return null and are skipped.
   */
  public Set<String> getTags() {
    Set<String> tags = Sets.newHashSet();
    List<TagEntryWidget> widgets = scopesContainer.getCellEntriesAsWidgets(EntryType.TAG);

    if (widgets == null) {
      return tags;
    }

    for (TagEntryWidget tagEntryWidget: widgets) {
      String tag = tagEntryWidget.getTag();
      if (tag == null) {
          continue;
      }
      tags.add(tag);
    }

    return tags;
  }

  public AddScopeEntryLabel getAddScopeEntryLabel() {
    return this.addTagScope;
  }

  /**
   * Created empty here and only exposed; this class never writes to it.
   */
  public HTML getPanelSummary() {
    return this.panelSummary;
  }

  /**
   * Connects the row's value changes to the panel's change observable before filling it. The
   * widget's list is a snapshot of predefinedTagSet at creation time.
   */
  private TagEntryWidget createTagEntryWidget(String tag){
    TagEntryWidget tagEntryWidget = new TagEntryWidget(widthInPx, deleteLabelHtml);
    tagEntryWidget.addChangeValueObserver(new Observer<String>() {
      @Override
      public void update(String value) {
        addChangeObservable.notifyObservers(null);
      }
    });
    tagEntryWidget.setData(tag, predefinedTagSet);

    return tagEntryWidget;
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("--")
    String noPredefinedTags();
    @DefaultMessage("add tag")
    String addTag();
  }

  /**
   * Resolved through GWT.create; the default texts come from the annotations in WidgetMessages.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
}
