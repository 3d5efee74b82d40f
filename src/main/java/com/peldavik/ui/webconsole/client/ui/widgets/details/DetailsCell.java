/*
 * Builds a fixed-size cell that shows an optional title above a value widget, styled by one of
 * three CellStyle variants. When the pointer enters the cell and the value is wider than its
 * container, the real value widget moves into a popup panel appended to the cell, and a DOM copy
 * of it stays in the value slot so the cell keeps its look. Mouse-out or any browser history
 * change moves the original back, hides and empties the popup, and removes both temporary
 * handlers. The currentContents field is shared between replaceWidget and the hover handler, so a
 * hover always enlarges the latest value.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.details;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * A details view with a single key/value pair, that can be composed of other
 * widgets.
 */
public class DetailsCell extends Composite {

  /** Classnames for CSS styles */
  public interface Resources extends ClientBundle {
    /**
     * The int accessors return numeric constants from this stylesheet: the three heights are
     * fallbacks when a constructor gets height 0, and margins() is the side margin used when none
     * is passed.
     */
    @Source("css/DetailsCell.css")
    Css css();

    public interface Css extends CssResource {
      String detailsCell();

      String detailsCellTitle();

      String detailsCellValue();

      String detailsCellMidi();

      String detailsCellTitleMidi();

      String detailsCellValueMidi();

      int margins();

      int defaultHeight();

      int heightMidi();

      String onHoverPopup();

      int heightPlain();

      String detailsCellPlain();

      String detailsCellTitlePlain();

      String detailsCellValuePlain();
    }
  }

  /**
   * Created once per class and shared by every cell, so all cells use the same injected
   * stylesheet.
   */
  private static final Resources RES = GWT.create(Resources.class);
  public static final Resources.Css CSS = RES.css();

  public static enum CellStyle {
    MIDI, NORMAL, PLAIN
  };

  /**
   * Used by the constructors that take no CellStyle argument.
   */
  private static final CellStyle defaultCellStyle = CellStyle.MIDI;

  static {
    // Runs once when the class loads, so the style classes exist in the page before any cell is
    // built.
    CSS.ensureInjected();
  }

  /** The root panel, containing the title and value container */
  private FlowPanel cellPanel;

  /** Holds the widget value */
  private SimplePanel valueContainer;

  /** A label holding the title text */
  private HTML titleLabel;

  /** A container for the onHover-attached details. {@code null} if not used */
  private FlowPanel onHoverPopup;

  /**
   * widthInPx is the total cell width including both side margins; the value area gets widthInPx -
   * 2 * marginsInPx, e.g. 200 and 10 give 180.
   */
  private int widthInPx;
  private int marginsInPx;

  /** The widget currently shown as the value */
  private Widget currentContents;

  /**
   * Kept so that restoring the value in switchContent can remove the handlers added when the popup
   * was shown.
   */
  private HandlerRegistration mouseOutHandler;
  private HandlerRegistration historyHandler;

  /** A clone of a {@link Widget} */
  public static class ClonedWidget extends Widget {
    /** Clones the provided widget */
    public ClonedWidget(Widget widget) {
      // DOM.clone with deep set to true copies the element and its whole subtree, giving a
      // separate element tree that can sit in the value slot while the original widget is shown
      // elsewhere.
      setElement(DOM.clone(widget.getElement(), true));
    }
  }

  /**
   * The shorter constructors all delegate to the six-argument one, passing height 0 (use the
   * style's default height) and, where no margin is given, CSS.margins().
   */
  public DetailsCell(String labelText, Widget label, int widthInPx) {
    this(defaultCellStyle, new HTML(labelText), label, widthInPx, 0,
        CSS.margins());
  }

  public DetailsCell(CellStyle cellStyle, String labelText, Widget label,
      int widthInPx) {
    this(cellStyle, new HTML(labelText), label, widthInPx, 0, CSS.margins());
  }

  public DetailsCell(CellStyle cellStyle, HTML titleLabel, Widget label,
      int widthInPx) {
    this(cellStyle, titleLabel, label, widthInPx, 0, CSS.margins());
  }

  public DetailsCell(String labelText, Widget label, int widthInPx,
      int marginsInPx) {
    this(defaultCellStyle, new HTML(labelText), label, widthInPx, 0,
        marginsInPx);
  }

  public DetailsCell(CellStyle cellStyle, String labelText, Widget label,
      int widthInPx, int marginsInPx) {
    this(cellStyle, new HTML(labelText), label, widthInPx, 0, marginsInPx);
  }

  public DetailsCell(String labelText, Widget label, int widthInPx,
      int heightInPx, int marginsInPx) {
    this(defaultCellStyle, new HTML(labelText), label, widthInPx, heightInPx,
        marginsInPx);
  }

  public DetailsCell(CellStyle cellStyle, String labelText, Widget label,
      int widthInPx, int heightInPx, int marginsInPx) {
    this(cellStyle, new HTML(labelText), label, widthInPx, heightInPx,
        marginsInPx);
  }

  /**
   * Constructs details cell
   * 
   * @param titleLabel
   *          entry description
   * @param contents
   *          widget to show as value
   * @param widthInPx
   *          total cell width (margins included)
   * @param heightInPx
   *          cell height, 0 for the style's default height
   * @param marginsInPx
   *          size of left and right margins
   */
  public DetailsCell(CellStyle cellStyle, final HTML titleLabel,
      final Widget contents, int widthInPx, int heightInPx, int marginsInPx) {
    // Width and margins are stored because replaceWidget, setWidthInPx and the popup recompute the
    // value width from them later.
    this.widthInPx = widthInPx;
    this.marginsInPx = marginsInPx;
    this.titleLabel = titleLabel;

    this.cellPanel = new FlowPanel();
    this.valueContainer = new SimplePanel(contents);
    this.currentContents = contents;
    // An empty or null title leaves the title out of the panel, so only the value widget is shown.
    if ((null != titleLabel) && !titleLabel.getText().isEmpty()) {
      cellPanel.add(titleLabel);
    }
    cellPanel.add(valueContainer);
    // The shared label class goes on first; each style branch below then adds its own value class
    // beside it.
    valueContainer.addStyleName(APPStyle.getCss().label12_16_M());

    // Each branch replaces height 0 with that style's default, e.g. PLAIN with heightInPx 0 takes
    // CSS.heightPlain(), while any non-zero height is kept as given.
    switch (cellStyle) {
    case MIDI:
      if (0 == heightInPx) {
        heightInPx = CSS.heightMidi();
      }
      cellPanel.addStyleName(CSS.detailsCellMidi());
      // setStyleName replaces any classes the passed title label already had before the shared
      // label class is added back.
      titleLabel.setStyleName(CSS.detailsCellTitleMidi());
      titleLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
      valueContainer.addStyleName(CSS.detailsCellValueMidi());
      break;

    case NORMAL:
      if (0 == heightInPx) {
        heightInPx = CSS.defaultHeight();
      }
      cellPanel.addStyleName(CSS.detailsCell());
      titleLabel.setStyleName(CSS.detailsCellTitle());
      titleLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
      valueContainer.addStyleName(CSS.detailsCellValue());
      break;

    case PLAIN:
      if (0 == heightInPx) {
        heightInPx = CSS.heightPlain();
      }
      cellPanel.addStyleName(CSS.detailsCellPlain());
      titleLabel.setStyleName(CSS.detailsCellTitlePlain());
      titleLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
      valueContainer.addStyleName(CSS.detailsCellValuePlain());
      break;

    default:
      // Reached only by an enum constant that has no branch above.
      throw new IllegalStateException("Unknown cell style: " + cellStyle);
    }

    cellPanel.getElement().getStyle().setWidth(widthInPx, Style.Unit.PX);
    cellPanel.getElement().getStyle().setHeight(heightInPx, Style.Unit.PX);
    // The value container is narrower than the cell by both margins, which is the width the
    // overflow check below compares against.
    valueContainer.getElement().getStyle()
        .setWidth(widthInPx - 2 * marginsInPx, Style.Unit.PX);

    // attach mouseOver handler
    cellPanel.addDomHandler(new MouseOverHandler() {
      @Override
      public void onMouseOver(MouseOverEvent event) {
        if (valueContainer == null) {
          return;
        }
        // A scroll width larger than the client width means the value is clipped horizontally,
        // e.g. 300 against 180 opens the popup; a value that fits, or overflows only vertically,
        // does nothing.
        if (valueContainer.getElement().getScrollWidth()
            - valueContainer.getElement().getClientWidth() > 0) {
          createAndShowPopup(currentContents);

        }
      }
    }, MouseOverEvent.getType());
    initWidget(cellPanel);
  }

  /**
   * Replaces current widget in the details cell with a different widget
   */
  public void replaceWidget(Widget newContents) {
    // Only the value is replaced; the hover handler reads the current widget, so a later hover
    // shows the new widget.
    valueContainer.clear();
    valueContainer.add(newContents);
    currentContents = newContents;
    // The width is reapplied from the stored width and margins after the swap.
    valueContainer.getElement().getStyle()
        .setWidth(widthInPx - 2 * marginsInPx, Style.Unit.PX);
  }

  public int getWidthInPx() {
    return widthInPx;
  }

  /**
   * Only the cell and value widths change here; the popup picks up the new width the next time it
   * is shown.
   */
  public void setWidthInPx(int widthInPx) {
    this.widthInPx = widthInPx;
    cellPanel.getElement().getStyle().setWidth(widthInPx, Style.Unit.PX);
    valueContainer.getElement().getStyle()
        .setWidth(widthInPx - 2 * marginsInPx, Style.Unit.PX);
  }

  public SimplePanel getValueContainer() {
    return valueContainer;
  }

  @Override
  public void setTitle(String title) {
    // Replaces the inherited tooltip behaviour: the text goes into the title label as HTML.
    this.titleLabel.setHTML(title);
  }

  /**
   * The popup panel is created on the first overflow hover, appended after the value container,
   * and reused for every later hover.
   */
  private FlowPanel createAndShowPopup(final Widget contents) {

    if (onHoverPopup == null) {
      onHoverPopup = new FlowPanel();
      cellPanel.add(onHoverPopup);
    }

    onHoverPopup.setVisible(true);
    onHoverPopup.addStyleName(CSS.onHoverPopup());
    onHoverPopup.getElement().getStyle().setWidth(widthInPx - 2 * marginsInPx,
        Style.Unit.PX);

    onHoverPopup.getElement().getStyle().setOverflow(Style.Overflow.AUTO);

    switchContent(contents, true);

    // Both handlers are added on each showing and removed when switchContent restores the value.
    mouseOutHandler = cellPanel.addDomHandler(new MouseOutHandler() {
      @Override
      public void onMouseOut(MouseOutEvent event) {
        switchContent(contents, false);
      }
    }, MouseOutEvent.getType());

    // A history change also restores the value, so navigating away while hovering does not leave
    // the widget in the popup.
    historyHandler = History.addValueChangeHandler(new ValueChangeHandler<String>() {
      @Override
      public void onValueChange(ValueChangeEvent<String> event) {
        switchContent(contents, false);
      }
    });
    return onHoverPopup;
  }

  /**
   * Replaces the content with a clone
   * 
   * @param hovering
   *          {@code true} for saving the content displayed in the details view
   *          in a clone and for replacing it with the enlarged version.
   *          {@code false} for resetting to the initial state.
   */
  private void switchContent(Widget contents, boolean hovering) {
    // Adding the original widget to the popup takes it out of the value container; the clone then
    // fills the value slot.
    if (hovering) {
      onHoverPopup.clear();
      onHoverPopup.add(contents);
      onHoverPopup.setVisible(true);
      valueContainer.clear();
      valueContainer.add(new ClonedWidget(contents));
    } else {
      // Puts the original widget back in the value slot before hiding and emptying the popup.
      valueContainer.clear();
      valueContainer.add(contents);
      onHoverPopup.setVisible(false);
      onHoverPopup.clear();
      mouseOutHandler.removeHandler();
      historyHandler.removeHandler();
    }
  }
}
