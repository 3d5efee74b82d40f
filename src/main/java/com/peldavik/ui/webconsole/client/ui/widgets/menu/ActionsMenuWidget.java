/*
 * Shows a toggle button that opens a drop-down list of labelled items and fires a ValueChangeEvent
 * carrying the position of the clicked item. Items are kept as an ordered map from label to
 * enabled flag, plus a parallel list of ids at the same positions. Separators are stored as
 * entries with generated keys, so they take positions too. Pressing the button registers blur,
 * mouse and history handlers, rebuilds the rows from the map, shows the panel and positions it.
 * closeMenu empties the rows, hides the panel and removes those four handlers.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import java.util.List;
import java.util.Map;

@Deprecated

public class ActionsMenuWidget extends Composite implements
    HasValueChangeHandlers<Integer> {

  /**
   * Chooses the button's CSS classes and how setButtonText formats its text.
   */
  public enum Style {
    DEFAULT, MINI, MIDI, LARGE, CUSTOM
  }

  public static enum ActionRange {
    ALL,
    SELECTION,
    GROUP,
    SINGLE
  }

  /**
   * Constants resources for this widget.
   */
  public interface Resources extends ClientBundle {

    /**
     * Css resources for {@link ActionsMenuWidget}.
     * 
     * /css/ActionsMenuWidget.css
     */
    @Source("css/ActionsMenuWidget.css")
    Css css();

    /**
     * Message resources for this widget.
     * 
     *
     */
    interface WidgetMessages extends Messages {
      @DefaultMessage("Actions")
      @LocalizableResource.Description("Label for actions button")
      String buttonLabel();

      /**
       * Appends a down triangle to the given text; the LARGE and MIDI styles pass padded text
       * through this message.
       */
      @DefaultMessage("{0}\u25bc")
      @LocalizableResource.Description("Label for LARGE actions button")
      String buttonText(String buttonText);
    }

    /**
     * Css resources for {@link ActionsMenuWidget}.
     * 
     *
     */
    public interface Css extends CssResource {
      String actionsMenuButton();

      String actionsMenuButtonLarge();

      String dropDownPanel();

      String itemPanel();

      String actionsMenuButtonMidi();

      String actionsMenuButtonMini();

      String itemPanelEnabled();

      String userMenu();

      String actionsMenuWidgetContainer();

      String separatorPanel();
    }
  }

  private static final Resources.WidgetMessages MESSAGES = GWT
      .create(Resources.WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  /**
   * Prefix for separator keys; any map key containing it is rendered as a line rather than as a
   * clickable label.
   */
  private static final String SEPARATOR_LINE = "SEPARATOR_LINE:::";

  private HandlerRegistration buttonBlurHandler;
  private HandlerRegistration mouseOverHandler;
  private HandlerRegistration mouseOutHandler;
  private HandlerRegistration historyHandler;

  /**
   * Keys are display labels in insertion order and values say whether the item is clickable, so a
   * given label can appear only once.
   */
  private Map<String, Boolean> itemEnableMap = Maps.newLinkedHashMap();
  /**
   * Item ids, at the same positions as the keys of itemEnableMap.
   */
  private List<String> itemIdList = Lists.newArrayList();

  /**
   * Set while the pointer is over the drop-down, so a button blur caused by clicking an item does
   * not close the menu.
   */
  private boolean isMouseOverMenu;
  /**
   * Suffix for the next separator key; clearItems resets it to zero.
   */
  private int separatorOrderingNumber;

  private ToggleButton actionsMenuButton;
  private AbsoluteMenuPanel dropDownPanel;
  private VerticalPanel menuListContainer;
  private AbsoluteMenuPanel.Align alignment;
  private Style style;

  /**
   * Creates a new actions menu with a toggle button and a drop-down panel.
   * 
   * @param style style of the menu button
   * @param align alignment of the drop-down panel relative to the button
   */
  public ActionsMenuWidget(Style style, AbsoluteMenuPanel.Align align) {
    this.alignment = align;
    this.style = style;

    FlowPanel container = new FlowPanel();
    container.addStyleName(CSS.actionsMenuWidgetContainer());

    actionsMenuButton = new ToggleButton();

    dropDownPanel = new AbsoluteMenuPanel();
    dropDownPanel.addStyleName(CSS.dropDownPanel());
    menuListContainer = new VerticalPanel();
    dropDownPanel.add(menuListContainer);
    dropDownPanel.setVisible(false);

    container.add(actionsMenuButton);
    container.add(dropDownPanel);

    // MIDI has no break, so it also gets the MINI class and the triangle text set in the MINI
    // branch.
    switch (style) {
    case DEFAULT:
      actionsMenuButton.addStyleName(CSS.actionsMenuButton());
      break;
    case LARGE:
      actionsMenuButton.addStyleName(CSS.actionsMenuButtonLarge());
      actionsMenuButton.getElement().getStyle().setBackgroundColor(
          APPStyle.getCss().primaryButtonColor());

      // style is assigned before this switch because setButtonText switches on it.
      setButtonText(MESSAGES.buttonLabel());
      break;
    case MIDI:
      actionsMenuButton.addStyleName(CSS.actionsMenuButtonMidi());
    case MINI:
      actionsMenuButton.addStyleName(CSS.actionsMenuButtonMini());
      setButtonText("\u25bc");
      break;
    case CUSTOM:
      actionsMenuButton.addStyleName(CSS.userMenu());
      break;
    default:
      throw new IllegalStateException("Unknown style for action menu widget: "
          + style);
    }

    actionsMenuButton
        .addValueChangeHandler(new ValueChangeHandler<Boolean>() {

          @Override
          public void onValueChange(ValueChangeEvent<Boolean> event) {
            // The handler runs on both press and release; only the pressed state builds and opens
            // the menu.
            if (actionsMenuButton.isDown()) {
              addButtonBlurHandler();
              addMouseOverHandler();
              addMouseOutHandler();
              addHistoryHandler();

              // Minimum width is the button width minus 2 px.
              dropDownPanel.getElement().getStyle().setProperty(
                  "minWidth", (actionsMenuButton.getOffsetWidth() - 2) + "px");

              // Rows are rebuilt from the current map on every open, so items added or enabled
              // while the menu is closed show up the next time it opens.
              createDropDownMenu();

              // Shown before positioning, because a hidden panel has zero offset size and the
              // computed offset would be wrong.
              dropDownPanel.setVisible(true);
              setMenuPosition();
            } else {
              closeMenu();
            }
          }
        });

    initWidget(container);
  }

  public ActionsMenuWidget(Style style) {
    this(style, AbsoluteMenuPanel.Align.LEFT);
  }

  /**
   * Creates a new actions menu with default style and left alignment.
   * 
   */
  public ActionsMenuWidget() {
    this(Style.DEFAULT, AbsoluteMenuPanel.Align.LEFT);
  }

  @Override
  public HandlerRegistration addValueChangeHandler(
      ValueChangeHandler<Integer> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /**
   * Close menu and remove all custom handlers.
   */
  public void closeMenu() {
    // Removes the rows built by createDropDownMenu; the stored items stay for the next open.
    menuListContainer.clear();
    dropDownPanel.setVisible(false);
    actionsMenuButton.setDown(false);
    isMouseOverMenu = false;

    // cleanup all handlers
    buttonBlurHandler.removeHandler();
    // The four registrations are made again on each open, so removing them here keeps repeated
    // opens from stacking duplicate handlers.
    mouseOverHandler.removeHandler();
    mouseOutHandler.removeHandler();
    historyHandler.removeHandler();
  }

  public void clearItems() {
    itemEnableMap.clear();
    itemIdList.clear();
    separatorOrderingNumber = 0;
  }

  /**
   * Add clickable item.
   *
   * @param label  Text displayed for item on menu
   * @param itemId Id for the item
   * @param enable Whether the item should be enabled
   */
  public void addItem(String label, String itemId, boolean enable) {
    // Finds the label's current position. Re-adding a label keeps its place and replaces its id:
    // adding Copy/c1, Delete/d1 and then Copy/c2 leaves ids [c2, d1] with the order Copy, Delete.
    int pos = Lists.newArrayList(itemEnableMap.keySet()).indexOf(label);
    if (pos >= 0 && pos < itemIdList.size()) {
      itemIdList.set(pos, itemId);
    } else {
      itemIdList.add(itemId);
    }
    // For a label already present, the map keeps its original position and only the enabled flag
    // changes.
    itemEnableMap.put(label, enable);
  }

  /**
   * Add disabled item
   *
   * @param label  Text displayed for item on menu
   * @param itemId Id for the item
   */
  public void addItem(String label, String itemId) {
    addItem(label, itemId, false);
  }

  /**
   * Add separator between menu items
   */
  public void addSeparator() {
    // Each separator gets a distinct key, the prefix followed by 0, then 1, and so on, so
    // separators do not overwrite each other in the map.
    String separatorString = SEPARATOR_LINE +
        separatorOrderingNumber++;
    // Separators are stored as disabled items and take a position, so the indices of later items
    // count them.
    addItem(separatorString, separatorString, false);
  }

  /**
   * Get id of for the item at index on menu list.
   *
   * @param index Position of item on the list
   * @return Id of the item
   */
  public String getItemId(int index) {
    // Indices include separators: after A, a separator and then B, item B is at index 2.
    return itemIdList.get(index);
  }

  /**
   * Set id for the item.
   *
   * @param index  Position of item on the list
   * @param itemId New Id for the item
   */
  public void setItemId(int index, String itemId) {
    itemIdList.set(index, itemId);
  }

  /**
   * Get the name of the item
   *
   * @param index Position of item on the list
   * @return Name of the item
   */
  public String getItemName(int index) {
    // Copies the keys into a list on each call to reach the index-th label in insertion order.
    return Lists.newArrayList(itemEnableMap.keySet()).get(index);
  }


  public void setMenuItemEnabled(String itemName, boolean enabled) {
    // Takes effect on the next open, because rows are built from the map when the button is
    // pressed.
    itemEnableMap.put(itemName, enabled);
  }

  public void setActionsMenuEnabled(boolean enabled) {
    actionsMenuButton.setEnabled(enabled);
  }

  public void setMenuZindex(int i) {
    dropDownPanel.getElement().getStyle().setZIndex(i);
  }

  /**
   * Set context button text
   *
   * @param text text to be displayed on button
   */
  public void setButtonText(String text) {
    // DEFAULT, MINI and CUSTOM use the text as given; LARGE and MIDI add non-breaking spaces and
    // then a down triangle through MESSAGES.
    switch (style) {
    case DEFAULT:
      // fall through
    case MINI:
      // fall through
    case CUSTOM:
      // The text is set as HTML, so callers must pass text that is already escaped.
      actionsMenuButton.setHTML(text);
      break;
    case LARGE:
      actionsMenuButton.setHTML(MESSAGES.buttonText(
          text + "&nbsp&nbsp&nbsp&nbsp&nbsp"));
      break;
    case MIDI:
      actionsMenuButton.setHTML(MESSAGES.buttonText(
          text + "&nbsp&nbsp"));
      break;
    default:
      throw new IllegalStateException("Unknown style for action menu widget: "
          + style);
    }
  }

  public ToggleButton getActionsMenuButton() {
    return actionsMenuButton;
  }

  private void setMenuPosition() {
    dropDownPanel.showAlignedRelativeTo(
        actionsMenuButton, alignment);
  }

  private void createDropDownMenu() {
    int index = 0;
    // index counts every entry, separators included, so it matches positions in itemIdList and in
    // getItemName.
    for (Map.Entry<String, Boolean> item : itemEnableMap.entrySet()) {
      FlowPanel menuItem = new FlowPanel();
      if (item.getKey().contains(SEPARATOR_LINE)) {
        SimplePanel menuLine = new SimplePanel();
        menuLine.addStyleName(CSS.separatorPanel());
        menuItem.add(menuLine);
      } else {
        menuItem.setStyleName(CSS.itemPanel());
        menuItem.add(new Label(item.getKey()));

        // Copied into a final local so the click handler captures this row's position rather than
        // the changing loop counter.
        final int idx = index;
        // Disabled items get the label but neither a click handler nor the enabled class.
        if (item.getValue()) {
          menuItem.addStyleName(CSS.itemPanelEnabled());
          menuItem.addDomHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
              // Fires with the row's position; listeners map it back to an item through getItemId
              // or getItemName.
              ValueChangeEvent.fire(ActionsMenuWidget.this, idx);
              closeMenu();
            }
          }, ClickEvent.getType());
        }
      }
      menuListContainer.add(menuItem);
      ++index;
    }
  }

  private void addButtonBlurHandler() {
    buttonBlurHandler = actionsMenuButton.addBlurHandler(
        new BlurHandler() {

          @Override
          public void onBlur(BlurEvent event) {
            // Clicking inside the drop-down blurs the button first. Refocusing the button keeps
            // the menu open so the click can reach the item, while a blur from a click elsewhere
            // closes the menu.
            if (!isMouseOverMenu) {
              closeMenu();
            } else {
              actionsMenuButton.setFocus(true);
            }
          }
        });
  }

  private void addMouseOverHandler() {
    // Registered on the drop-down panel itself, so it covers every row in it.
    mouseOverHandler = dropDownPanel.addDomHandler(
        new MouseOverHandler() {

          @Override
          public void onMouseOver(MouseOverEvent event) {
            isMouseOverMenu = true;
          }
        }, MouseOverEvent.getType());
  }

  private void addMouseOutHandler() {
    mouseOutHandler = dropDownPanel.addDomHandler(
        new MouseOutHandler() {

          @Override
          public void onMouseOut(MouseOutEvent event) {
            isMouseOverMenu = false;
          }
        }, MouseOutEvent.getType());
  }

  private void addHistoryHandler() {
    // Any change of the history token, such as navigating to another view, closes the open menu.
    historyHandler = History.addValueChangeHandler(
        new ValueChangeHandler<String>() {
          @Override
          public void onValueChange(ValueChangeEvent<String> event) {
            closeMenu();
          }
        });
  }
}
