/*
 * Wraps one oracle suggestion in a styled row that fires a selection event when the mouse moves
 * over it; setSelected toggles the highlight style, and getSuggestion returns the wrapped
 * suggestion.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * Composite that represents a single suggestion.
 */
public class MenuItem extends Composite implements HasSelectionHandlers<Void> {

   private SuggestOracle.Suggestion suggestion;
   private FlowPanel itemRow;

   public MenuItem(SuggestOracle.Suggestion sug) {
      suggestion = sug;
      itemRow = new FlowPanel();
      itemRow.addStyleName(APPStyle.getCss().suggestionMenuEntry());
      itemRow.addStyleName(APPStyle.getCss().label12_16_R());
      itemRow.addDomHandler(new MouseOverHandler() {
         @Override
         public void onMouseOver(MouseOverEvent event) {
            // The selected item is null because the type parameter is Void, so handlers identify
            // the row from the event source.
            SelectionEvent.fire(MenuItem.this, null);
         }
      }, MouseOverEvent.getType());
      // The display string is inserted as HTML, so any markup in it renders rather than showing as
      // text.
      itemRow.add(new HTML(sug.getDisplayString()));
      initWidget(itemRow);
   }

   /**
    * @see com.google.gwt.event.logical.shared.HasSelectionHandlers#addSelectionHandler(com.google.gwt.event.logical.shared.SelectionHandler)
    */
   @Override
   public HandlerRegistration addSelectionHandler(SelectionHandler<Void> handler) {
      return addHandler(handler, SelectionEvent.getType());
   }

   public void setSelected(boolean select) {
      // Adds the highlight style when select is true and removes it otherwise, leaving the row's
      // other styles in place.
      itemRow.setStyleName(APPStyle.getCss().suggestionMenuSelected(), select);
   }

   public SuggestOracle.Suggestion getSuggestion() {
      return suggestion;
   }
}
