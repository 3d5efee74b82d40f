/*
 * Extends SuggestionDisplay only by injecting its own stylesheet once, in a static initializer,
 * before any instance is used; the Css interface declares no class-name accessors.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

/**
 * Customizes SuggestionDisplay to the liking of XSSUI.
 */
public class CustomSuggestionDisplay extends SuggestionDisplay {
   private static final Resources RES = GWT.create(Resources.class);
   private static final Resources.Css CSS = RES.css();
   static {
      CSS.ensureInjected();
   }

   public interface Resources extends ClientBundle {
      @Source("css/CustomSuggestionDisplay.css")
      CustomSuggestionDisplay.Resources.Css css();

      public interface Css extends CssResource {
      }
   }
}
