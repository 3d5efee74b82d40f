/*
 * A plain GWT Button that also carries the class name from TextButton.css, added once in the
 * constructor along with the given label.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.buttons;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;

public class TextButton extends Button {
  public interface Resources extends ClientBundle {
    @Source("css/TextButton.css")
    Css css();

    interface Css extends CssResource {
      String button();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    // Injects the stylesheet once, when the class loads and before any instance adds its class
    // name.
    CSS.ensureInjected();
  }

  public TextButton(String text) {
    super(text);
    addStyleName(CSS.button());
  }
}
