/*
 * Suggest box built on SuggestionBoxWidget that uses a CustomSuggestionDisplay unless one is
 * passed in. Without an oracle argument it uses a MultiWordSuggestOracle, and it uses a plain
 * TextBox or, for multiple values, a SuggestBoxMultipleValuesTextBox. The static factories set it
 * up as an input field: suggestions open on focus, parenthesized annotations are stripped from the
 * chosen suggestion, and an optional timer restarts after each selection or key release.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * SuggestBox wrapper with special functions in this class.
 */
public class SuggestBoxXssuiStyle extends SuggestionBoxWidget {

   public SuggestBoxXssuiStyle(SuggestOracle oracle, ValueBoxBase<String> box, SuggestionDisplay suggestDisplay) {
      super(oracle, box, suggestDisplay);
   }

   public SuggestBoxXssuiStyle() {
      super(new MultiWordSuggestOracle(), new TextBox(), new CustomSuggestionDisplay());
   }

   public SuggestBoxXssuiStyle(boolean multipleValues) {
      // Only this choice yields the box that getCompleteText and setCompleteText cast to.
      super(new MultiWordSuggestOracle(), multipleValues ? new SuggestBoxMultipleValuesTextBox() : new TextBox(),
               new CustomSuggestionDisplay());
   }

   public SuggestBoxXssuiStyle(SuggestOracle oracle) {
      super(oracle, new TextBox(), new CustomSuggestionDisplay());
   }

   public SuggestBoxXssuiStyle(SuggestOracle oracle, boolean multipleValues) {
      super(oracle, multipleValues ? new SuggestBoxMultipleValuesTextBox() : new TextBox(),
               new CustomSuggestionDisplay());
   }

   public SuggestBoxXssuiStyle(SuggestOracle oracle, ValueBoxBase<String> box) {
      super(oracle, box, new CustomSuggestionDisplay());
   }

   /**
    * Clear the SuggestBox Oracle and set its default suggestions.
    * 
    * @param volumesWithMetrics Collection of default suggestions.
    */
   public void setDefaultSuggestion(Collection<String> volumesWithMetrics) {
      // The cast requires a MultiWordSuggestOracle, as the constructors without an oracle argument
      // supply; clearing first drops earlier suggestions before the defaults are set.
      final MultiWordSuggestOracle oracle = (MultiWordSuggestOracle) super.getSuggestOracle();
      oracle.clear();
      oracle.setDefaultSuggestionsFromText(volumesWithMetrics);
   }

   public String getCompleteText() {
      // Throws ClassCastException unless the value box is a SuggestBoxMultipleValuesTextBox; that
      // box returns its whole text here rather than only the part after the last separator.
      return ((SuggestBoxMultipleValuesTextBox) this.getValueBox()).getCompleteText();
   }

   public void setCompleteText(String completeText) {
      ((SuggestBoxMultipleValuesTextBox) this.getValueBox()).setCompleteText(completeText);
   }

   public static SuggestBoxXssuiStyle createWithDefaults(List<String> defaultSuggestions) {
      // With a null timer, no key-up handler is added and the selection handler skips
      // rescheduling, so the zero delay is never used.
      return createWithKeyUpTimerAndDefaults(defaultSuggestions, null, 0);
   }

   public static SuggestBoxXssuiStyle createWithKeyUpTimerAndDefaults(List<String> defaultSuggestions,
            @Nullable final Timer timer, final int timerDelayInMs) {
      SuggestBoxXssuiStyle field = new SuggestBoxXssuiStyle();
      final MultiWordSuggestOracle oracle = (MultiWordSuggestOracle) field.getSuggestOracle();
      oracle.clear();
      oracle.setDefaultSuggestionsFromText(defaultSuggestions);
      field.addStyleName(APPStyle.getCss().inputField());
      field.addSelectionHandler(new SelectionHandler<SuggestOracle.Suggestion>() {

         @Override
         public void onSelection(SelectionEvent<SuggestOracle.Suggestion> event) {
            String suggestionText = event.getSelectedItem().getDisplayString();
            // drop parenthesized annotations from the displayed suggestion
            suggestionText = suggestionText.replaceAll("\\(.*?\\)", "").trim();
            // Overwrites the box with the stripped text; for example "vol1 (primary)" becomes
            // "vol1 " after the non-greedy replace and "vol1" after trim.
            field.getValueBox().setText(suggestionText);
            if (timer != null) {
               // Cancelling before scheduling restarts the delay, so the timer fires once,
               // timerDelayInMs after the last selection or key release.
               timer.cancel();
               timer.schedule(timerDelayInMs);
            }
         }

      });
      field.getValueBox().addFocusHandler(new FocusHandler() {

         @Override
         public void onFocus(FocusEvent event) {
            // Opens the suggestion list as soon as the box gains focus, before any key is pressed.
            field.showSuggestions();
         }
      });
      if (timer != null) {
         field.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
               timer.cancel();
               timer.schedule(timerDelayInMs);
            }

         });
      }
      return field;
   }
}
