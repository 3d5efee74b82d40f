package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.user.client.ui.TextBoxBase;

/**
 * A text box that holds several values separated by a space. getText and setText act only on the
 * last value, while the Complete methods act on the whole text.
 */
public class SuggestBoxMultipleValuesTextBox extends TextBoxBase {
   private static final String DEFAULT_SEPARATOR = " ";

   private String separator = DEFAULT_SEPARATOR;

   /**
    * Creates a text box with the default text box style.
    */
   public SuggestBoxMultipleValuesTextBox() {
      this(Document.get().createTextInputElement(), "gwt-TextBox");
      separator = DEFAULT_SEPARATOR;
   }

   /**
    * Constructor for {@link TextBox} or any subclass that expects a singular HTML input element of
    * type='text'.
    */
   protected SuggestBoxMultipleValuesTextBox(Element element) {
      super(element);

      assert InputElement.as(element).getType().equalsIgnoreCase("text");
   }

   /**
    * Constructor for {@link TextBox} or any subclass that expects a singular HTML input element of
    * type='text'.
    * 
    * @param element the element to be used
    */
   SuggestBoxMultipleValuesTextBox(Element element, String styleName) {
      super(element);

      if (styleName != null) {
         setStyleName(styleName);
      }
   }

   @Override
   public String getText() {
      final String text = super.getText();

      if (Strings.isNullOrEmpty(text)) {
         return text;
      }

      // A separator at index 0 counts as "no separator", so " abc" is returned whole. For "a b",
      // the result is "b".
      final int lastSeparatorIndex = text.lastIndexOf(separator);
      if (lastSeparatorIndex <= 0) {
         return text;
      }

      return text.substring(lastSeparatorIndex + 1);
   }

   @Override
   public void setText(String text) {
      String currentText = super.getText();
      // null keeps the current text as it is. An empty string clears the whole box, not only the
      // last value.
      if (text == null) {
         if (currentText != null) {
            super.setText(currentText);
         }
         return;
      }
      if (text.equals("")) {
         super.setText(text);
         return;
      }
      if (currentText != null) {
         String textWithoutTextToReplace = "";
         // Only the last value is replaced. "foo ba" plus "bar" gives "foo bar", and with a single
         // value it is replaced outright.
         final int lastSeparatorIndex = currentText.lastIndexOf(separator);
         if (lastSeparatorIndex > 0) {
            textWithoutTextToReplace = currentText.substring(0, lastSeparatorIndex);
         }
         if (!textWithoutTextToReplace.endsWith(separator) && !textWithoutTextToReplace.equals("")) {
            textWithoutTextToReplace += separator;
         }
         super.setText(textWithoutTextToReplace + text);
      }
   }

   public String getCompleteText() {
      return super.getText();
   }

   public void setCompleteText(String text) {
      super.setText(text);
   }
}
