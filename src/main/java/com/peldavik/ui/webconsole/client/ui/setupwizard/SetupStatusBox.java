/*
 * Renders a status tile for the setup wizard as a one-row table: a title in the first cell and a
 * square indicator in the second, holding a hidden check icon. setIndicatorState switches the
 * indicator between inactive, active (marked with the active style) and passed (check icon shown).
 * The CSS bundle is injected once, when the class is initialized.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

public class SetupStatusBox extends Composite {
    public static enum IndicatorState {ACTIVE, INACTIVE, PASSED}
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    private SimplePanel checkboxContainer;
    private HTML checkMark;

    public SetupStatusBox(Navigator.Direction direction, String label, String description, String bckgColor) {
        FlexTableExtended mainContainer = new FlexTableExtended(0);
        mainContainer.addStyleName(CSS.container());
        // The same background colour goes on both the tile and the indicator, so the indicator
        // square starts in the tile's colour.
        mainContainer.getElement().getStyle().setBackgroundColor(bckgColor);
        Label titleLabel = new Label(label);
        titleLabel.addStyleName(CSS.titleLabel());
        mainContainer.setWidget(0, 0, titleLabel);

        checkboxContainer = new SimplePanel();
        checkboxContainer.addStyleName(CSS.checkbox());
        checkboxContainer.getElement().getStyle().setBackgroundColor(bckgColor);
        mainContainer.setWidget(0, 1, checkboxContainer);
        // The icon is built once here and afterwards only toggled between visible and hidden.
        checkMark = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.CHECK).build().toSafeHtml());
        checkMark.addStyleName(CSS.checkMark());
        // Stays hidden until the PASSED state is set.
        checkMark.setVisible(false);
        checkboxContainer.add(checkMark);

        initWidget(mainContainer);
    }

    public void setIndicatorState(IndicatorState state) {
        // Each state sets both the active style and the check visibility, so the result does not
        // depend on the previous state.
        switch (state) {
        case INACTIVE:
            checkboxContainer.setStyleName(CSS.active(), false);
            checkMark.setVisible(false);
            break;
        case ACTIVE:
            checkboxContainer.setStyleName(CSS.active(), true);
            checkMark.setVisible(false);
            break;
        case PASSED:
            checkboxContainer.setStyleName(CSS.active(), false);
            checkMark.setVisible(true);
            break;
        default:
            throw new IllegalStateException("Unknown indicator state: " + state);
        }
    }

    public interface Resources extends ClientBundle {

        @Source("css/SetupStatusBox.css")
        Css css();

        public interface Css extends CssResource {
            public String container();

            public String checkbox();

            public String titleLabel();

            public String checkMark();

            public String active();
        }
    }

    static {
        // Injects the stylesheet into the page when the class is initialized, before any instance
        // uses its class names.
        CSS.ensureInjected();
    }
}
