/*
 * Places this panel directly below a reference widget by setting CSS left and top in pixels, with
 * either the left edges or the right edges of the two lined up.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.UIObject;

/**
 * This is a helper widget that provides the logic to position a menu depending
 * on another widget and the widgets with.
 * 
 *
 */
public class AbsoluteMenuPanel extends FlowPanel {
  public enum Align {
    LEFT, RIGHT
  }

  public void showAlignedRelativeTo(UIObject relativeObject, Align align) {
    // Offset sizes come from the rendered element, so the panel must be visible when this is
    // called, or both sizes come out as zero.
    int dropDownWidth = getOffsetWidth();
    int dropDownHeight = getOffsetHeight();
    position(relativeObject, dropDownWidth, dropDownHeight, align);
  }

  private void position(UIObject relativeObject, int dropDownWidth,
      int dropDownHeight, Align align) {
    // RIGHT negates this value: a 200 px panel under an 80 px button gets left -120, so both right
    // edges line up. LEFT discards it and uses 0.
    int left = dropDownWidth - relativeObject.getOffsetWidth();

    switch (align) {
    case LEFT:
      left = 0;
      break;
    case RIGHT:
      left = left * -1;
      break;
    default:
      throw new IllegalStateException("Unknown alignment: " + align);
    }

    int top = relativeObject.getOffsetHeight();
    getElement().getStyle().setLeft(left, Style.Unit.PX);
    getElement().getStyle().setTop(top, Style.Unit.PX);
  }
}
