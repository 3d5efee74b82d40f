package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import javax.annotation.Nonnull;

/**
 * Structure with result from a validation. If not valid it has also a message why it is not valid.
 */
public class ValidationResult {
   /**
    * invalidMessage is empty for valid results and is never null when built through the factories.
    */
   private boolean isValid;
   @Nonnull
   private String invalidMessage;

   /**
    * Constructor.
    * 
    * @param isValid Is the result valid.
    * @param invalidMessage Message why the result is invalid.Should be empty if valid.
    */
   private ValidationResult(boolean isValid, String invalidMessage) {
      this.isValid = isValid;
      this.invalidMessage = invalidMessage;
   }

   /**
    * @param invalidMessage Message why the result is invalid.
    * @return Invalid result.
    */
   public static ValidationResult createInvalid(String invalidMessage) {
      return new ValidationResult(false, invalidMessage);
   }

   /**
    * @return Valid result.
    */
   public static ValidationResult createValid() {
      return new ValidationResult(true, "");
   }

   /**
    * Return whether or not the result is valid.
    */
   public boolean isValid() {
      return this.isValid;
   }

   /**
    * Return the message why the result is invalid.
    */
   public String getInvalidMessage() {
      return this.invalidMessage;
   }
}
