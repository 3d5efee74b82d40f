/*
 * One removable row of the tag editor: a list box of predefined tags beside a delete label, laid
 * out in a one-row table. Selection changes are forwarded as the selected value to observers
 * registered with addChangeValueObserver. Delete-label clicks go to observers registered through
 * addRemoveClickObserver.
 */
package com.peldavik.ui.webconsole.client.ui.fileplacement.tag;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import java.util.List;

import javax.annotation.Nullable;

public class TagEntryWidget extends Composite implements RemovableScopeWidget {

  /**
   * Pixel padding to the right and below each table cell.
   */
  private static final int PADDING = 4;
  /**
   * Minimum list box width in pixels.
   */
  private static final double WIDGET_WIDTH = 194.0;

  private final Observable<String> changeValueObservable = Observable.createObservable();

  private ListBoxExtended tagListBox;
  private DeleteLabel deleteLabel;

  public TagEntryWidget(int widthInPx, @Nullable SafeHtml deleteLabelHtml) {
    FlexTableExtended table = new FlexTableExtended(0);
    table.setCellPaddingRightPx(PADDING);
    table.setCellPaddingBottomPx(PADDING);
    initWidget(table);

    tagListBox = new ListBoxExtended();

    tagListBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        changeValueObservable.notifyObservers(tagListBox.getSelectedValue());
      }
    });

    tagListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    tagListBox.getElement().getStyle().setProperty("textTransform", "none");
    // Uses the larger of widthInPx and 194: 0 gives 194px, 250 gives 250px.
    tagListBox.getElement().getStyle().setWidth(widthInPx > WIDGET_WIDTH ? widthInPx : WIDGET_WIDTH, Style.Unit.PX);
    tagListBox.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

    table.setWidget(0, 0, tagListBox);

    // A null html falls back to the default DeleteLabel.
    deleteLabel = deleteLabelHtml == null ? new DeleteLabel() : new DeleteLabel(deleteLabelHtml, null);
    table.setWidget(0, 1, deleteLabel);
  }

  /**
   * Tag rows have no operator, so both operator methods required by RemovableScopeWidget do
   * nothing.
   */
  @Override
  public void showOperator(boolean showOperator) {
    //not needed
  }

  @Override
  public void setOperatorValue(String value) {
    //not needed
  }

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  public HandlerRegistration addChangeValueObserver(Observer<String> observer){
    return changeValueObservable.registerObserver(observer);
  }

  /**
   * Rebuilds the list from scratch, using each tag as both label and value. A null set leaves the
   * list empty and ignores tag. A null tag skips the explicit selection.
   */
  public void setData(@Nullable String tag, List<String> predefinedTagSet) {
    tagListBox.clear();
    if (predefinedTagSet == null) {
      return;
    }
    for (String tagValue : predefinedTagSet) {
      tagListBox.addItem(tagValue, tagValue);
    }
    if (tag != null) {
      tagListBox.setSelectedValue(tag);
    }
  }

  @Nullable
  public String getTag(){
    return tagListBox.getSelectedValueAsString();
  }

}
