/*
 * Places a popup beside a target widget. showAlignedRelativeTo lets PopupPanel measure the popup,
 * then position computes left and top from the target's bounds, the popup's size, and the window's
 * size and scroll offsets. The fixedPosition style is switched on or off to match the fixed flag.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Tools;

/**
 * Popup panel that can be aligned relative to a target widget.
 */
public class PopupPanelAlignable extends PopupPanel {

  public enum Align {
    LEFT,
    RIGHT,
    LEFT_WITHIN_VIEW_PORT,
    RIGHT_WITHIN_VIEW_PORT,
    LEFT_TOP,
    RIGHT_TOP,
  }

  /**
   * When fixed is true, the window's vertical scroll is not added to the target's top, and the
   * fixedPosition style is applied; when it is false, that style is removed.
   */
  public void showAlignedRelativeTo(final UIObject target, final Align align, final boolean fixed) {
    setPopupPositionAndShow(new PopupPanel.PositionCallback() {
      @Override
      public void setPosition(int offsetWidth, int offsetHeight) {
        position(target, offsetWidth, offsetHeight, align, fixed);
        setStyleName(APPStyle.getCss().fixedPosition(), fixed);
      }
    });
  }

  private void position(UIObject target, int popupOffsetWidth, int popupOffsetHeight, Align align, boolean fixed) {
    int left;
    int targetOffsetWidth = target.getOffsetWidth();
    // Positive only when the popup is wider than the target; the flip checks below run only in
    // that case.
    int widthDifference = popupOffsetWidth - targetOffsetWidth;
    switch (align) {
    case RIGHT:
    case RIGHT_WITHIN_VIEW_PORT:
    case RIGHT_TOP:
      int targetLeft = target.getAbsoluteLeft();
      // Right edges line up. For example, target left 500, width 100 and popup 300 give
      // widthDifference 200 and left 300.
      left = targetLeft - widthDifference;

      if (widthDifference > 0) {
        int maxRight = Window.getClientWidth() + Tools.getWindowScrollLeft();
        int scrollLeft = Tools.getWindowScrollLeft();
        int targetRight = targetLeft + targetOffsetWidth;

        /*
         * The popup is right-aligned with the target by default. If it does not fit to the left of the
         * target's right edge but fits to the right of the target's left edge, it is left-aligned instead.
         */
        if ((targetRight - scrollLeft < popupOffsetWidth) && (maxRight - targetRight >= widthDifference)) {
          // For example, target left 100, width 100, popup 300, scroll 0, client width 1000:
          // targetRight 200 is under 300, and 800 ≥ 200, so left becomes 100.
          left = targetLeft;
        }
      }

      if (align == Align.RIGHT_WITHIN_VIEW_PORT) {
        // Puts the popup's right edge at the target's left edge when no flip happened.
        left -= target.getOffsetWidth();
      }
      break;
    case LEFT:
    case LEFT_WITHIN_VIEW_PORT:
    case LEFT_TOP:
      left = target.getAbsoluteLeft();

      if (widthDifference > 0) {
        int maxRight = Window.getClientWidth() + Tools.getWindowScrollLeft();
        int scrollLeft = Tools.getWindowScrollLeft();

        // For example, left 800, target 100, popup 300, client width 1000, scroll 0: only 200 px
        // fit on the right and 800 ≥ 200, so left becomes 600 and the right edges line up.
        if (maxRight - left < popupOffsetWidth && left - scrollLeft >= widthDifference) {
          left -= widthDifference;
        }
      }

      if (align == Align.LEFT_WITHIN_VIEW_PORT) {
        // Puts the popup's left edge at the target's right edge.
        left += target.getOffsetWidth();
      }
      break;
    default:
      // Every constant listed in Align has a case above, so this is reached only by a constant not
      // listed there.
      throw new IllegalStateException("Unknown alignment: " + align);
    }

    int windowScrollTop = Tools.getWindowScrollTop();
    int targetTop = Tools.getTop(target.getElement()) + (fixed ? 0 : windowScrollTop);
    int maxBottom = windowScrollTop
        + Window.getClientHeight();
    int targetTopInViewport = targetTop - windowScrollTop;
    int targetBottom = targetTop + target.getOffsetHeight();
    int heightAvailableAbove = targetTopInViewport;
    int heightAvailableBelow = maxBottom - targetBottom;
    int top;
    // The TOP variants always go above the target, even if there is no room.
    if (align == Align.LEFT_TOP || align == Align.RIGHT_TOP) {
      top = targetTop - popupOffsetHeight;
    } else if (heightAvailableBelow < popupOffsetHeight
            && heightAvailableAbove >= popupOffsetHeight) {
      top = targetTop - popupOffsetHeight;
    } else if (align == Align.LEFT_WITHIN_VIEW_PORT || align == Align.RIGHT_WITHIN_VIEW_PORT) {
      if (heightAvailableBelow < popupOffsetHeight) {
        // For example, scroll 0, client height 200, target top 100 and height 20, popup 150: there
        // are 80 px below and 100 above, so top = 100 − 70 = 30, ending 20 px above the viewport
        // bottom.
        top = targetTop - (popupOffsetHeight - heightAvailableBelow);
      } else {
        top = targetBottom;
      }
    } else {
      top = targetBottom;
    }
    setPopupPosition(left, top);
  }

}
