/*
 * Builds a clickable button, supplied by a subclass, that opens a drop-down of entries under it
 * and reports the chosen entry's key through a ValueChangeEvent. A click on the button creates the
 * popup on first use, rebuilds its rows from generateMenuEntries at each opening and toggles it
 * open or shut. showMenu registers blur, mouse, history and, when not fixed, native-event
 * handlers, and closeMenu removes them again. The isMouseOverMenu flag is shared between the
 * popup's mouse handlers and the button's blur handler so that a click inside the popup is not
 * lost to the blur. Opening and closing are announced with OpenEvent and CloseEvent.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.PopupPanelAlignable;

import java.util.List;

/**
 * Generic high customizable menu component. The menu is contained in a composite. <br>
 * The main widget of the class is the MenuButtonPanel that should give a visual feedback
 * on hover when menu buttons are wanted in a Sidebar. <br>
 * On click of the MenuButtonPanel happens:
 * <ul>
 * <li>a drop down menu will be created under the button. The button remains enabled.
 * <li>when clicking outside of the drop down panel the drop down will close and the button will be WITHOUT focus
 * <li>when ever another dropDown is open and on click the MenuButton the previous displayed dropDown panel
 * will be closed and replaced by a new one. The MenuButton will gain focus.
 * </ul>
 */
public abstract class Menu extends Composite implements HasValueChangeHandlers<MenuKey>,
        HasOpenHandlers<Menu>, HasCloseHandlers<Menu> {

    /**
     * Button from the subclass; it carries the toggle click handler and, while open, the blur
     * handler, and its width sets the popup's minimum width.
     */
    private FocusableWidget menuButtonPanel;
    /**
     * Holds the rows of the open drop-down; it is cleared on every close so the next opening
     * starts empty.
     */
    private FlowPanel menuListContainer;
    /**
     * Created lazily by the first button click and reset to null on detach, so the next click
     * after reattaching builds a new popup.
     */
    private PopupPanelAlignable dropDownPanel;

    /**
     * The first five registrations exist only while the drop-down is open and are removed by
     * closeMenu; clickHandler lives while the menu is enabled and attached.
     */
    private HandlerRegistration blurHandler;
    private HandlerRegistration mouseOverHandler;
    private HandlerRegistration mouseOutHandler;
    private HandlerRegistration historyHandler;
    private HandlerRegistration windowScrollHandler;
    private HandlerRegistration clickHandler;

    private PopupPanelAlignable.Align align;
    /**
     * Set while the pointer is over the popup; the blur handler reads it to keep the menu open
     * when focus leaves the button because of a click on an entry.
     */
    private boolean isMouseOverMenu;
    /**
     * Passed to the popup's alignment call and, when false, makes showMenu also close the menu on
     * the native events listed in addWindowScrollHandler.
     */
    private boolean fixed;
    /**
     * Remembered so onAttach can restore the click handler that onDetach removed.
     */
    private boolean enabled;

    public Menu(PopupPanelAlignable.Align align, boolean fixed) {
        this.align = align;
        this.fixed = fixed;

        FlowPanel panel = new FlowPanel();
        panel.getElement().getStyle().setOutlineStyle(Style.OutlineStyle.NONE);

        // createMenuButtonPanel runs while this superclass constructor is still executing, so
        // subclass fields set in the subclass constructor are not yet assigned; fields it assigns
        // must have no initializer, or Java would reset them after super returns.
        menuButtonPanel = createMenuButtonPanel();
        menuButtonPanel.getElement().getStyle().setCursor(Style.Cursor.POINTER);
        panel.add(menuButtonPanel);

        // Must follow the creation of menuButtonPanel, since it styles that widget and attaches
        // the click handler to it.
        setEnabled(true);

        initWidget(panel);
    }

    // ============================ HANDLERS ========================================================

    /**
     * Called when a menu item is clicked. The menuKey is returned filled.
     */
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<MenuKey> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /**
     * Called when the menu is opened.
     */
    public HandlerRegistration addOpenHandler(OpenHandler<Menu> handler) {
        return addHandler(handler, OpenEvent.getType());
    }

    /**
     * Called when the menu is closed.
     */
    public HandlerRegistration addCloseHandler(CloseHandler<Menu> handler) {
        return addHandler(handler, CloseEvent.getType());
    }

    // ============================ Setters =========================================================

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Adds the disabled style when enabled is false and removes it when true.
        menuButtonPanel.setStyleName(APPStyle.getCss().menuElementDisabled(), !enabled);
        // Replaces rather than stacks the click registration, so repeated calls leave at most one
        // toggle handler.
        activateClickHandler(enabled);
    }

    // ============================ ABSTRACT ========================================================

    protected abstract FocusableWidget createMenuButtonPanel();

    protected abstract List<MenuEntry> generateMenuEntries();

    // ============================ LIFECYCLE =======================================================

    @Override
    protected void onDetach() {
        super.onDetach();
        // Hides an open drop-down and drops its handlers; CloseEvent fires here even when the menu
        // was never opened.
        closeMenu();

        // Forces a new popup on the next click after reattachment.
        dropDownPanel = null;

        // Stops toggling while detached; onAttach registers it again if the menu is enabled.
        if (clickHandler != null) {
            clickHandler.removeHandler();
        }
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        activateClickHandler(enabled);
    }

    // ============================ PRIVATE =========================================================

    private void showMenu(boolean fixed) {
        // The popup already exists here because the click handler creates it first, which the
        // mouse handlers registered next rely on.
        addBlurHandler();
        addMouseOverHandler();
        addMouseOutHandler();
        addHistoryHandler();

        if (!fixed) {
            addWindowScrollHandler();
        }

        // Fills the container that closeMenu left empty, so the rows reflect generateMenuEntries
        // at this moment.
        createDropDownMenu();
        dropDownPanel.showAlignedRelativeTo(menuButtonPanel, align, fixed);
        OpenEvent.fire(this, this);
    }

    private void closeMenu() {
        if (menuListContainer != null) {
            // Clearing drops the rows together with their click handlers; the same container is
            // refilled on the next opening.
            menuListContainer.clear();
        }

        if (dropDownPanel != null) {
            dropDownPanel.hide();
        }

        // Reset so a stale true cannot keep the next opening's blur handler from closing the menu.
        isMouseOverMenu = false;

        if (blurHandler != null) {
            blurHandler.removeHandler();
        }

        if (mouseOverHandler != null) {
            mouseOverHandler.removeHandler();
        }

        if (mouseOutHandler != null) {
            mouseOutHandler.removeHandler();
        }

        if (historyHandler != null) {
            historyHandler.removeHandler();
        }

        if (windowScrollHandler != null) {
            windowScrollHandler.removeHandler();
        }

        // Fires on every call: item clicks, blur, history changes, native events, toggling and
        // detach.
        CloseEvent.fire(this, this);
    }

    /**
     * Generate the dropdown menu displayed when the Menu is opened.
     */
    private void createDropDownMenu() {
        List<MenuEntry> entries = generateMenuEntries();

        for (final MenuEntry menuEntry : entries) {
            FlowPanel panel = new FlowPanel();

            // Separators are matched by identity with the SEPARATOR constant; their name and
            // enabled flag are ignored.
            if (menuEntry.getKey() == MenuConstantKey.SEPARATOR) {
                SimplePanel separator = new SimplePanel();
                separator.addStyleName(APPStyle.getCss().menuSeparatorPanel());
                panel.add(separator);
            } else {
                panel.setStyleName(APPStyle.getCss().menuItemPanel());
                panel.add(new Label(menuEntry.getName()));
                // Example: an entry built with enabled false gets the item style plus the disabled
                // style and no click handler, so clicking it neither fires an event nor closes the
                // menu.
                panel.setStyleName(APPStyle.getCss().menuElementDisabled(), !menuEntry.isEnabled());

                if (menuEntry.isEnabled()) {
                    panel.addDomHandler(new ClickHandler() {
                        @Override
                        public void onClick(ClickEvent event) {
                            // Handlers receive the key while the drop-down is still showing;
                            // closeMenu then fires CloseEvent afterwards.
                            ValueChangeEvent.fire(Menu.this, menuEntry.getKey());
                            closeMenu();
                        }
                    }, ClickEvent.getType());
                }
            }

            menuListContainer.add(panel);
        }
    }

    private void createDropDownPanel() {
        dropDownPanel = new PopupPanelAlignable();
        menuListContainer = new FlowPanel();
        dropDownPanel.add(menuListContainer);
        dropDownPanel.addStyleName(APPStyle.getCss().menuDropDownPanel());

        // Evaluated as (width - 2) + "px": a 120-pixel-wide button yields minWidth "118px". The
        // width is read only when the popup is created, so later resizing of the button is not
        // reflected.
        dropDownPanel.getElement().getStyle().setProperty("minWidth", menuButtonPanel.getOffsetWidth()
                - 2 + "px");
    }

    private void activateClickHandler(boolean active) {
        if (clickHandler != null) {
            clickHandler.removeHandler();
        }

        if (active) {
            addClickHandler();
        }
    }

    private final void addClickHandler() {
        clickHandler = menuButtonPanel.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // keeps the click from bubbling up to parent widgets
                event.stopPropagation();

                // The popup is built on the first click, when the button has been rendered and its
                // width can be measured.
                if (dropDownPanel == null) {
                    createDropDownPanel();
                }

                if (!dropDownPanel.isShowing()) {
                    showMenu(fixed);
                } else {
                    closeMenu();
                }

                // Focus is set after both branches, so the blur handler registered by showMenu can
                // later see the button lose focus.
                menuButtonPanel.setFocus(true);
            }
        }, ClickEvent.getType());
    }

    private final void addBlurHandler() {
        blurHandler = menuButtonPanel.addDomHandler(new BlurHandler() {
            @Override
            public void onBlur(BlurEvent event) {
                // A mousedown on a popup entry blurs the button before its click; isMouseOverMenu
                // then keeps the menu open and refocuses the button so the entry's click still
                // runs, while a blur elsewhere closes the menu.
                if (dropDownPanel.isShowing() && !isMouseOverMenu) {
                    closeMenu();
                    menuButtonPanel.setFocus(false);
                } else {
                    menuButtonPanel.setFocus(true);
                }
            }
        }, BlurEvent.getType());

    }

    private final void addMouseOverHandler() {
        // Registered on the whole popup at each opening; closeMenu removes them, so they do not
        // accumulate.
        mouseOverHandler = dropDownPanel.addDomHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                isMouseOverMenu = true;
            }
        }, MouseOverEvent.getType());
    }

    private final void addMouseOutHandler() {
        mouseOutHandler = dropDownPanel.addDomHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                isMouseOverMenu = false;
            }
        }, MouseOutEvent.getType());
    }

    private final void addHistoryHandler() {
        // Any change of the history token, such as navigating, closes the menu.
        historyHandler = History.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                closeMenu();
            }
        });
    }

    private final void addWindowScrollHandler() {
        // The native preview sees events anywhere in the page, so the listed types close the menu
        // wherever they occur.
        windowScrollHandler = Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
            @Override
            public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
                // key up, key down, mouse wheel and the combined key events mask
                if (event.getTypeInt() == 512 || event.getTypeInt() == 128
                        || event.getTypeInt() == 131072
                        || event.getTypeInt() == 896) {
                    closeMenu();
                    menuButtonPanel.setFocus(false);
                }
            }
        });
    }

}
