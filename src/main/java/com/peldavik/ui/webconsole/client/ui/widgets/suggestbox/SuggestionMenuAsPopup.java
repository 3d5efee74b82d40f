package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.common.collect.Lists;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.PopupPanelAlignable;

import java.util.List;

/**
 * A widget that provides a suggestion menu.
 */
public class SuggestionMenuAsPopup extends PopupPanelAlignable{

    /**
     * The index of the currently selected item.
     */
    private int selectedItemIndex;

    private List<MenuItem> itemList;
    
    private VerticalPanel menuContainer;


    /**
     * Constructor.
     */
    public SuggestionMenuAsPopup() {
      // reset also builds the inner container, so addItem can run straight after construction.
      this.reset();
    }

    /**
     * Show the menu. 
     */
    @Override
    public void show() {
      super.setVisible(true);
    }

    /**
     * Shows the menu panel aligned relative to another UI object.
     *
     * @param alignObj the object the menu should be aligned with
     * @param align the desired alignment of the menu
     * @param isCorrectX corrects x
     */
    @Override
    public void showAlignedRelativeTo(UIObject alignObj,
                                      PopupPanelAlignable.Align align,
                                      boolean isCorrectX) {
        this.show();
        // show makes the popup visible before the base class positions it.
        super.showAlignedRelativeTo(alignObj,align,isCorrectX);
    }

    /**
     * Closes the Menu.
     */
    public void close() {
      // Closing drops all items and the selection; showSuggestions relies on this to start from an
      // empty menu.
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
          // indexOf finds the item's current position; selectItem ignores -1 for an item no longer
          // in the list.
          selectItem(itemList.indexOf(menuItem));
        }
      });
      
      itemList.add(menuItem);
      this.menuContainer.add(menuItem);
    }
    
    public void selectItem(int selectedItemIndex) {
    	// Out-of-range indexes are ignored, so moving past either end keeps the current selection.
    	if(selectedItemIndex < 0 || selectedItemIndex >= itemList.size()){
    		return;
    	}
    	
    	final MenuItem newSelectedItem = itemList.get(selectedItemIndex);
    	if(newSelectedItem == null){ 
    		return;
		}

    	this.selectedItemIndex = selectedItemIndex;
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
    	// -1 after reset means nothing is selected and gives null.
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
      // The old container is cleared and a new VerticalPanel added, so the popup always holds
      // exactly one container.
      super.clear();
      
      this.itemList = Lists.newArrayList();
      this.selectedItemIndex = -1;
      this.menuContainer = new VerticalPanel();
      
      super.add(menuContainer);

    }
}
