package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Generic dialog box. In this case is: <br>
 * - content scrollable <br>
 * - area for entries (components) scrollable <br>
 * - area for info message has fixed position <br>
 * - footer has fixed position <br>
 */
public abstract class DialogBoxGeneric extends DialogBoxCustom {
  /** minimal height of dialog box; calculation based on footer and additional whitespace in content */
  private  static final int DIALOG_BOX_MIN_HEIGHT_PX = 160;

  /**
   * Wraps dialogBoxPanel; its max height is set on every showCentered so only the content scrolls,
   * while footer, info message and buttons stay put.
   */
  private ScrollPanel scrollablePanel;

  /**
   * Container for {@link #dialogInfoMessage} and various components, {@link #dialogBoxListWidget}
   * would be added here as well.
   */
  private VerticalPanel dialogBoxPanel;

  private DialogBoxListWidget dialogBoxListWidget;
  private boolean hideByDefault;
  private HTML dialogInfoMessage;
  /** Set messages which are outside dialogBoxPanel */
  private HTML infoMessage;
  private FlowPanel footer;

  private int minWidth;

  /**
   * The content panel stacks children in this order: scrollable content, footer, info message,
   * then the button row.
   */
  public DialogBoxGeneric(final boolean hideByDefault) {
    this.hideByDefault = hideByDefault;

    FlowPanel content = new FlowPanel();
    {
      // content of dialog box
      scrollablePanel = new ScrollPanel();
      scrollablePanel.addStyleName(APPStyle.getCss().dialogBoxScrollPanel());
      content.add(scrollablePanel);
    }
    footer = new FlowPanel();
    {
      footer.getElement().getStyle().setPadding(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      footer.setVisible(false);
      content.add(footer);
    }
    infoMessage = new HTML();
    {
      infoMessage.addStyleName(APPStyle.getCss().label14_16_R());
      infoMessage.getElement().getStyle().setPadding(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      infoMessage.getElement().getStyle().setProperty("overflowWrap", "break-word");
      infoMessage.setVisible(false);
      content.add(infoMessage);
    }
    {
      dialogBoxPanel = new VerticalPanel();
      dialogBoxPanel.addStyleName(APPStyle.getCss().dialogBoxPanel());

      scrollablePanel.add(dialogBoxPanel);
    }
    {
      dialogInfoMessage = new HTML();
      dialogInfoMessage.setStyleName(APPStyle.getCss().label12_16_R(), true);
      dialogInfoMessage.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);

      dialogInfoMessage.setVisible(false);
      dialogBoxPanel.add(dialogInfoMessage);

    }
    FlowPanel dialogBoxButtonPanel = new FlowPanel();

    // This calls an abstract method from the constructor, so a subclass's fields are not yet
    // initialized when createButtonPanel runs; it must not rely on them.
    Widget buttonPanel = createButtonPanel();
    if (buttonPanel != null) {
      // set separator panel between button panel and panel
      dialogBoxButtonPanel.addStyleName(APPStyle.getCss().dialogBoxButtonPanel());
      content.add(dialogBoxButtonPanel);

      dialogBoxButtonPanel.add(buttonPanel);
    }

    setGlassEnabled(true);
    setAnimationEnabled(false);

    setWidget(content);
    // The resize handler is never removed, so every dialog instance keeps its handler for the
    // page's lifetime; it only re-fits while the dialog is showing.
    Window.addResizeHandler(new ResizeHandler() {

      @Override public void onResize(ResizeEvent event) {
        if (isShowing()) {
          showCentered();
        }
      }
    });
  }

  @Override
  public void showCentered() {
    // show must come before fitting, because offset and client sizes are zero until the dialog is
    // attached and rendered.
    show();
    fitWidthAndHeigthOfDialog();
    center();
  }

  @Override
  public void show() {
    // Page scrolling is disabled while the dialog is showing and re-enabled by both hide
    // overloads.
    Window.enableScrolling(false);
    super.show();
  }

  @Override
  public void hide(boolean autoClosed) {
    Window.enableScrolling(true);
    super.hide(autoClosed);
  }

  @Override
  public void hide() {
    super.hide();
    Window.enableScrolling(true);
  }

  /**
   * Creates a SafeHtml working with the datatable to display a warning error message inline.
   */
  public static SafeHtml createDangerMessage(@Nullable String optionalHeadingHtml, String message,
      @Nullable String optionalRestOfMessageHtml) {
    SafeHtmlBuilder sb = new SafeHtmlBuilder();
    // The heading and rest-of-message strings are appended as raw HTML; only message is escaped.
    if (!Strings.isNullOrEmpty(optionalHeadingHtml)) {
      sb = sb.appendHtmlConstant(optionalHeadingHtml).appendHtmlConstant("<br>").appendHtmlConstant("<br>");
    }
    sb.appendHtmlConstant("<table>").appendHtmlConstant("<tr>").appendHtmlConstant("<td valign='top'>")
        .append(SharedIcons.ERROR_TRIANGLE_ICON_2X).appendHtmlConstant("</td>").appendHtmlConstant("<td valign='top' "
        + "style='color:red; font-weight:500; font-size: inherit; padding-left: 4px;'>").appendEscaped(message)
        .appendHtmlConstant("</td>").appendHtmlConstant("</tr>").appendHtmlConstant("</table>");
    if (!Strings.isNullOrEmpty(optionalRestOfMessageHtml)) {
      sb.appendHtmlConstant("<br>").appendHtmlConstant(optionalRestOfMessageHtml);
    }
    return sb.toSafeHtml();
  }

  /**
   * Creates a SafeHtml working with the datatable to display a warning message inline.
   */
  public static SafeHtml createWarningMessage(@Nullable String optionalHeadingHtml, String message,
      @Nullable String optionalRestOfMessageHtml) {
    SafeHtmlBuilder sb = new SafeHtmlBuilder();
    if (!Strings.isNullOrEmpty(optionalHeadingHtml)) {
      sb = sb.appendHtmlConstant(optionalHeadingHtml).appendHtmlConstant("<br>").appendHtmlConstant("<br>");
    }
    sb.appendHtmlConstant("<table>").appendHtmlConstant("<tr>").appendHtmlConstant("<td valign='top'>")
        .append(SharedIcons.WARNING_TRIANGLE_ICON_2X).appendHtmlConstant("</td>").appendHtmlConstant("<td valign='top' "
        + "style='font-size: inherit; padding-left: 4px;'>").appendEscaped(message).appendHtmlConstant("</td>")
        .appendHtmlConstant("</tr>").appendHtmlConstant("</table>");
    if (!Strings.isNullOrEmpty(optionalRestOfMessageHtml)) {
      sb.appendHtmlConstant("<br>").appendHtmlConstant(optionalRestOfMessageHtml);
    }
    return sb.toSafeHtml();
  }

  /** Creates a header label in tableBoxHeaderM style */
  public static Label createDialogHeader(String title, boolean noMarginTopPropertyValue) {
    Label header = new Label(title);
    header.addStyleName(APPStyle.getCss().tableBoxHeaderM());
    if (!noMarginTopPropertyValue) {
      header.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
    }
    return header;
  }

  /**
   * Button panel that should be added below the dialog.
   * <p>
   * The panel is created by the constructor of {@link DialogBoxGeneric}; null means no button panel.
   */
  @Nullable
  protected abstract Widget createButtonPanel();

  @Override
  protected void afterTheBrowserEventLoop() {
    // With hideByDefault set, the dialog is hidden once the browser event loop runs instead of
    // being centered.
    if (hideByDefault) {
      hide();
      return;
    }
    showCentered();
  }

  /**
   * Dialog box entry is constructed from label and widget component.
   */
  protected DialogBoxEntry addDialogEntry(String label, Widget widget, int maxLabelWidthPx) {
    DialogBoxEntry resultEntry = new DialogBoxEntry(label, widget, maxLabelWidthPx);
    dialogBoxPanel.add(resultEntry);
    return resultEntry;
  }

  /**
   * Add a simple widget into dialog box.
   */
  protected void addDialogEntry(Widget widget) {
    dialogBoxPanel.add(widget);
  }

  /** Add header widget into dialog box */
  protected Label addDialogHeader(String headerTitle, boolean noMarginTopPropertyValue) {
    Label header = createDialogHeader(headerTitle, noMarginTopPropertyValue);
    dialogBoxPanel.add(header);
    return header;
  }

  /**
   * Add a list of rows into dialog box. If list is scrollable, a fixed heigth is considered in {@link
   * DialogBoxListWidget#setScrollable(int)}
   */
  protected void addDialogListEntry(List<DialogBoxListWidget.RowEntryData> rowEntries, boolean isScrollable) {
    // Only one list widget exists per dialog; isScrollable is honored only on the first call, and
    // later calls just append rows.
    if (dialogBoxListWidget == null) {
      dialogBoxListWidget = new DialogBoxListWidget();
      dialogBoxPanel.add(dialogBoxListWidget);
      dialogBoxListWidget.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      if (isScrollable) {
        // A 115 px max height is used for scrollable lists.
        dialogBoxListWidget.setScrollable(115);
      }
    }
    dialogBoxListWidget.addRow(rowEntries);
  }

  /** Add widget into a footer that has fixed position at the bottom of the dialog box */
  protected void addFooterEntry(Widget widget) {
    footer.add(widget);
    footer.setVisible(true);
  }

  /** Remove a widget which was previously added to dialog box */
  protected boolean removeDialogEntry(Widget widget) {
    return dialogBoxPanel.remove(widget);
  }



  /** Set max width in pixels of the dialog content and of the info message */
  protected void setDialogBoxMaxWidthInPx(int maxWidthPixels) {
    dialogBoxPanel.getElement().getStyle().setProperty("maxWidth", maxWidthPixels, Unit.PX);
    infoMessage.getElement().getStyle().setProperty("maxWidth", maxWidthPixels, Unit.PX);

  }

  /**
   * A null or empty message hides the area. Otherwise message is set as raw HTML. The error flag
   * toggles the error style either way.
   */
  protected void setInfoMessage(String message, boolean error) {

    if (Strings.isNullOrEmpty(message)) {
      infoMessage.setHTML("");
      infoMessage.setVisible(false);
    } else {
      infoMessage.setHTML(message);
      infoMessage.setVisible(true);
    }

    infoMessage.setStyleName(APPStyle.getCss().labelError(), error);

    // Re-fitting is needed because the info message height is subtracted from the scroll panel's
    // max height.
    if (isShowing()) {
      showCentered();
    }
  }

  protected void setLoadingIndicator(@Nullable String loadingMessage) {
    if (loadingMessage != null) {
      SafeHtmlBuilder sb = new SafeHtmlBuilder();
      // The spinner icon is followed by two non-breaking spaces and the escaped loading text; null
      // clears the info area.
      sb = sb.append(SharedIcons.SPINNER).appendHtmlConstant("&nbsp&nbsp").appendEscaped(loadingMessage);
      setInfoMessage(sb.toSafeHtml().asString(), false);
    } else {
      setInfoMessage("", false);
    }
  }

  /** Shows the message as error in the info message area below the dialog content.*/
  protected void setErrorMessage(String errorMsg) {
    setInfoMessage(errorMsg, true);
  }

  /** Shows the message at the top of the dialog content.*/
  protected void setDialogMessage(String message) {
    if (Strings.isNullOrEmpty(message)) {
      dialogInfoMessage.setVisible(false);
      dialogInfoMessage.setHTML("");
    } else {
      dialogInfoMessage.setVisible(true);
      dialogInfoMessage.setHTML(message);
    }
  }

  /** Shows the message at the top of the dialog content.*/
  protected void setDialogMessage(SafeHtml message) {
    // A null SafeHtml is passed on as null, which hides the top message.
    setDialogMessage(message != null ? message.asString() : null);
  }

  /**
   * Width is the smaller of the measured width with the scroll bar and the content width plus
   * scroll bar width, so the dialog never grows wider than its content. For example, an estimate
   * of 520 with content of 480 and a 17 px bar gives 497.
   */
  private void fitWidthAndHeigthOfDialog() {

    // limit height to the present screen height
    scrollablePanel.getElement().getStyle()
        .setProperty("maxHeight", calculateScrollablePanelMaxHeight(), Unit.PX);
    // get present width including scroll bar
    int estimatedWidth = calculateWidthWithScrollBar(scrollablePanel.getElement());

    // dialogBoxPanel width + scroll bar width (if any)
    int scrollbarSize =
        scrollablePanel.getElement().getOffsetWidth() - scrollablePanel.getElement().getClientWidth();
    int calculatedWidth = dialogBoxPanel.getElement().getOffsetWidth() + scrollbarSize;
    if (estimatedWidth > calculatedWidth) {
      estimatedWidth = calculatedWidth;
    }
    scrollablePanel.getElement().getStyle().setProperty("maxWidth", estimatedWidth, Unit.PX);

    // The same width is applied to the whole dialog as both width and max width, which keeps the
    // popup from stretching.
    super.setWidth(String.valueOf(estimatedWidth) + "px");
    super.getElement().getStyle().setProperty("maxWidth", estimatedWidth, Unit.PX);
  }

  private int calculateScrollablePanelMaxHeight() {
    // For example, a 900 px window with a 40 px footer and a 20 px info message leaves
    // 900-40-20-160 = 680 px. A short window can make this negative.
    return Window.getClientHeight() - footer.getOffsetHeight() - infoMessage.getOffsetHeight()
        - DIALOG_BOX_MIN_HEIGHT_PX;
  }

  private int calculateWidthWithScrollBar(Element customScrollable) {

    // The first measured dialog width is cached and then reused as the baseline. It is replaced
    // only when horizontal overflow appears, so the width never shrinks back.
    if (minWidth == 0) {
      minWidth = super.getElement().getOffsetWidth();
    }
    // if scrollWidth is greater than offsetWidth the we have a horizontal scroll bar visible
    if ((customScrollable.getScrollWidth() - customScrollable.getOffsetWidth()) > 0) {
      minWidth = customScrollable.getScrollWidth(); // offsetWidth includes also the scroll bar
    }
    int scrollbarSize = customScrollable.getOffsetWidth() - customScrollable.getClientWidth();
    return minWidth + scrollbarSize;
  }


}
