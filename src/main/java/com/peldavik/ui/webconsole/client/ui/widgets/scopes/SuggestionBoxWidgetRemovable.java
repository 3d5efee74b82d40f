/*
 * A removable entry made of a suggestion text box with a delete label beside it, laid out in one
 * table row with PADDING applied to the right and bottom of the cells. Remove-click observers are
 * handed to the delete label, so clicking it is what ScopesContainer sees as a removal. The
 * operator methods do nothing, so this entry never shows an operator marker. The remaining methods
 * pass focus, enabled state, the input element and key handling straight through to the suggest
 * box.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.scopes;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import java.util.Collection;

import javax.annotation.Nullable;

public class SuggestionBoxWidgetRemovable extends Composite implements RemovableScopeWidget {

    private static final int PADDING = 4;

    private SuggestBoxXssuiStyle suggestBox;
    private DeleteLabel deleteLabel;

    public SuggestionBoxWidgetRemovable() {

        FlexTableExtended mainPanel = new FlexTableExtended(0);
        mainPanel.setCellPaddingRightPx(PADDING);
        mainPanel.setCellPaddingBottomPx(PADDING);
        initWidget(mainPanel);

        suggestBox = new SuggestBoxXssuiStyle();
        suggestBox.addStyleName(APPStyle.getCss().inputField());
        mainPanel.setWidget(0, 0, suggestBox);

        deleteLabel = new DeleteLabel();
        mainPanel.setWidget(0, 1, deleteLabel);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> removeClickObserver) {
        return deleteLabel.registerObserver(removeClickObserver);
    }

    /**
     * Suggestions are added to the box's existing oracle without clearing it, so repeated calls
     * add to the list. The cast assumes the box uses a MultiWordSuggestOracle. A null or empty
     * selectedItem leaves the current text unchanged.
     */
    public void setData(@Nullable String selectedItem, Collection<String> suggestionList) {
        if (suggestionList != null && !suggestionList.isEmpty()) {
            MultiWordSuggestOracle oracle = (MultiWordSuggestOracle) suggestBox.getSuggestOracle();
            for (String suggestion : suggestionList) {
                oracle.add(suggestion);
            }
        }

        if (!Strings.isNullOrEmpty(selectedItem)) {
            suggestBox.setText(selectedItem);
        }
    }

    @Override
    public void showOperator(boolean showOperator) {
        // no operator is shown
    }

    @Override
    public void setOperatorValue(String value) {
        // no operator is shown
    }

    public String getText() {
        return suggestBox.getText();
    }

    public void setFocus(boolean focus) {
        suggestBox.setFocus(focus);
    }

    public void setBoxEnabled(boolean enabled) {
        suggestBox.setEnabled(enabled);
    }

    public Element getBoxElement() {
        return suggestBox.getValueBox().getElement();
    }

    /**
     * Passes the key code to the suggest box, which decides whether it uses that key, for example
     * to move through the suggestion list.
     */
    public boolean isKeyEventConsumer(int keyCode) {
        return suggestBox.isKeyEventConsumer(keyCode);
    }

}
