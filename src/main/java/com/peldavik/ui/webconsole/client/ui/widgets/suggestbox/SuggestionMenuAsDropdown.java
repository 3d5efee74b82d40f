package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.common.collect.Lists;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.UIObject;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.AbsoluteMenuPanel;

import java.util.List;

/**
 * A widget that provides a suggestion menu.
 */
public class SuggestionMenuAsDropdown extends AbsoluteMenuPanel{

    /**
     * The index of the currently selected item.
     */
    private int selectedItemIndex;

    private List<MenuItem> itemList;


    /**
     * Constructor.
     */
    public SuggestionMenuAsDropdown() {
      // reset creates the item list and sets the index to -1, so the list exists before addItem
      // can run.
      this.reset();
    }

    /**
     * Show the menu. 
     */
    public void show() {
      super.setVisible(true);
    }

    /**
     * Shows the menu panel aligned relative to another UI object.
     *
     * @param alignObj the object the menu should be aligned with
     * @param align the desired alignment of the menu
     */
    @Override
    public void showAlignedRelativeTo(UIObject alignObj, Align align) {
        this.show();
        super.showAlignedRelativeTo(alignObj,align);
    }

    /**
     * Closes the Menu.
     */
    public void close() {
      // Hiding also throws away all items and the selection, so each show starts from an empty
      // menu.
      super.setVisible(false);
      this.reset();
    }

    
    /**
     * Adds a menu item for the given suggestion to the menu.
     * @param suggestion The suggestion to be added to the menu.
     */
    public void addItem(SuggestOracle.Suggestion suggestion) {
      final MenuItem menuItem = new MenuItem(suggestion);
      
      menuItem.addSelectionHandler(new SelectionHandler<Void>() {
        @Override
        public void onSelection(SelectionEvent<Void> event) {
          // The index is looked up when the item is clicked, so it stays right as items are added.
          selectItem(itemList.indexOf(menuItem));
        }
      });
      
      itemList.add(menuItem);
      this.add(menuItem);
    }
    
    public void selectItem(int selectedItemIndex) {
    	// Out-of-range indexes, including -1, are ignored and leave the current selection in
    	// place.
    	if(selectedItemIndex < 0 || selectedItemIndex >= itemList.size()){
    		return;
    	}
    	
    	final MenuItem newSelectedItem = itemList.get(selectedItemIndex);
    	if(newSelectedItem == null){ 
    		return;
		}

    	this.selectedItemIndex = selectedItemIndex;
    	// Exactly one item ends up marked selected; all others are cleared.
    	for(MenuItem item : itemList){
    		item.setSelected(newSelectedItem == item);
    	}
    }
    
    public int getSelectedItemIndex(){
    	return this.selectedItemIndex;
    }
    
    public int getNumItems(){
    	return itemList.size();
    }
    
    public SuggestOracle.Suggestion getSelectedSuggestion(){
    	// -1 means no selection and gives null.
    	if(selectedItemIndex < 0 || selectedItemIndex >= itemList.size()){
    		return null;
    	}
    	final MenuItem selectedItem = itemList.get(selectedItemIndex);
    	return (selectedItem != null)?(selectedItem.getSuggestion()):null;
    }
    
    @Override
    @Deprecated
    public void setVisible(boolean visible) {
      super.setVisible(visible);
    }

    private void reset(){
      super.clear();
      
      // A new list replaces the old one, so handlers on removed items now look up indexes in a
      // list that does not hold them.
      this.itemList = Lists.newArrayList();
      this.selectedItemIndex = -1;
    }
}
