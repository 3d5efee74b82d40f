/*
 * Suggest box whose oracle is refilled from a string collection, and which can copy the sole entry
 * into the text box when the collection held exactly one.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.gwt.user.client.ui.MultiWordSuggestOracle;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * SuggestBox for Labels
 */
public class LabelSuggestionBox extends SuggestBoxXssuiStyle {
   private String presetValueIfOnlyOneSuggestion;

   /**
    * Set SuggestBox Oracle
    * 
    * @param suggestions Optional collection of suggestions.
    */
   public void setOracle(@Nullable Collection<String> suggestions) {
      final MultiWordSuggestOracle oracle = (MultiWordSuggestOracle) super.getSuggestOracle();
      oracle.clear();
      // Resetting before the null check means a null collection also clears a preset left by an
      // earlier call.
      presetValueIfOnlyOneSuggestion = null;
      if (suggestions == null) {
         return;
      }

      for (String suggestion : suggestions) {
         oracle.add(suggestion);
         // Size is that of the whole collection, so the preset is set only when it has one
         // element.
         if (suggestions.size() == 1) {
            presetValueIfOnlyOneSuggestion = suggestion;
         }
      }
   }

   public void presetValueIfOnlyOneSuggestion() {
      if (presetValueIfOnlyOneSuggestion == null) {
         return;
      }

      setText(presetValueIfOnlyOneSuggestion);
   }
}
