/*
 * Setup-wizard page where the user lists host IPs or subnets to trust for service authentication.
 * It builds one column of six CIDR input rows, and a one-time link adds a second column of six and
 * shrinks every box to fit. All rows live in networkEntries in display order. Next and Enter
 * validate the filled rows with isValid before advancing through directionObservable. Skip clears
 * every row and advances, and getConfig returns the distinct non-empty values held by the rows.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard.pages;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.NetworkTextboxInCIDR;
import com.peldavik.ui.webconsole.client.utils.Navigator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SetupServiceAuthPage extends SetupWizardPage {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Next")
        @Description("Button label")
        String next();

        @DefaultMessage("Back")
        @Description("Button label")
        String back();

        @DefaultMessage("Skip this step")
        @Description("Title label")
        String skip();

        @DefaultMessage("Configure Service Authentication by IP")
        @Description("Title label")
        String setupTitle();

        @DefaultMessage(""
            + "Fabrikam services are authenticated either by IP or via X.509 certificates. "
            + "If you haven''t set up X.509 certificates (and don''t plan to), you can now configure which hosts (identified by their IP) "
            + "should be trusted as running Fabrikam services. "
            + "Setting or changing this configuration requires a restart of all services.<br>"
            + "You can skip this step now and configure IP-based trust later via \"Configuration/Security/Networks/Trusted Service Networks\" page.")
        @Description("Title label")
        String description();
    }

    /**
     * All input rows in display order, left column first and then the right column once it has
     * been added. Enter navigation in handleKeyEvent follows this order, so row 5, the last on the
     * left, leads to row 6, the first on the right.
     */
    private final List<NetworkTextboxInCIDR> networkEntries = new ArrayList<>();

    /**
     * Width of a single-column address box. When the second column appears, every box is shrunk to
     * TWO_COLUMN_IP_FIELD_WIDTH_PX so both columns fit.
     */
    private static final int SINGLE_COLUMN_IP_FIELD_WIDTH_PX = 427;
    /**
     * After the second column appears, all twelve boxes use this width instead of
     * SINGLE_COLUMN_IP_FIELD_WIDTH_PX.
     */
    protected static final int TWO_COLUMN_IP_FIELD_WIDTH_PX = 176;

    /**
     * Rows per column, so at most twelve rows ever exist.
     */
    private static final int CONFIG_ENTRIES_LIMIT = 6;

    private Button backButton;
    private Button nextButton;
    private Label skipButton;
    private HTML warningMessage;

    public SetupServiceAuthPage() {
        super(MESSAGES.setupTitle());
        VerticalPanel container = new VerticalPanel();
        super.addContentWidget(container);

        HTML descriptionWidget = new HTML(MESSAGES.description());
        descriptionWidget.addStyleName(APPStyle.getCss().label12_18_M_g());
        descriptionWidget.addStyleName(APPStyle.getCss().labelSetupWizard());
        descriptionWidget.addStyleName(CSS.contentPageInputField());
        container.add(descriptionWidget);

        // A single table row with two cells. The left panel holds the initial rows, and the right
        // panel stays empty until Add more networks is clicked.
        final FlexTableExtended networkGroupTable = new FlexTableExtended(
            0);
        final FlowPanel networkPanelLeft = new FlowPanel();
        final FlowPanel networkPanelRight = new FlowPanel();
        networkGroupTable.setWidget(0, 0, networkPanelLeft);
        networkGroupTable.setWidget(0, 1, networkPanelRight);

        ConfigEntry networkConfigEntry = new ConfigEntry("Host IP / Subnet", networkGroupTable,
            APPStyle.getCss().marginBetweenConfigEntryRows());

        container.add(networkConfigEntry);

        for (int i = 0; i < CONFIG_ENTRIES_LIMIT; i++) {
            NetworkTextboxInCIDR networkBox = new NetworkTextboxInCIDR();
            networkBox.setAddressBoxWidthPx(SINGLE_COLUMN_IP_FIELD_WIDTH_PX);
            networkBox.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
            networkPanelLeft.add(networkBox);
            networkEntries.add(networkBox);
        }

        final Label addMoreLabel = new Label("Add more networks");
        addMoreLabel.addStyleName(APPStyle.getCss().label12_16_R());
        addMoreLabel.addStyleName(APPStyle.getCss().clickableLabel());
        addMoreLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // show second column with the same amount of inputs and resize inputs inside the first column
                addMoreLabel.setVisible(!addMoreLabel.isVisible());
                // The label was visible when it was clicked, so the toggle above hides it and it
                // cannot be clicked again; the second column is therefore added only once.
                for (NetworkTextboxInCIDR networkBox : networkEntries) {
                    networkBox.getElement().getStyle()
                        .setMarginRight(APPStyle.getCss().marginBetweenConfigEntryColumns() - 1, Style.Unit.PX);
                    networkBox.setAddressBoxWidthPx(TWO_COLUMN_IP_FIELD_WIDTH_PX);
                }

                // The new rows are appended after the left ones, so indices 6 to 11 are the right
                // column.
                for (int i = 0; i < CONFIG_ENTRIES_LIMIT; i++) {
                    NetworkTextboxInCIDR networkBox = new NetworkTextboxInCIDR();
                    networkBox.setAddressBoxWidthPx(TWO_COLUMN_IP_FIELD_WIDTH_PX);
                    networkBox.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
                    networkPanelRight.add(networkBox);
                    networkEntries.add(networkBox);
                }
            }
        });

        container.add(addMoreLabel);

        // Empty until isValid finds a bad row; the labelError style is present only while a
        // message is shown.
        warningMessage = new HTML();
        warningMessage.addStyleName(APPStyle.getCss().label12_18_R_g());
        warningMessage.addStyleName(CSS.warningMessage());
        container.add(warningMessage);

        backButton = new Button(MESSAGES.back());
        backButton.addStyleName(APPStyle.getCss().secondaryButtonSetupWizard());
        backButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                directionObservable.notifyObservers(Navigator.Direction.PREV);
            }
        });
        super.addButton(backButton);

        nextButton = new Button(MESSAGES.next());
        nextButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
        nextButton.setText(MESSAGES.next());
        nextButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // When no row has text, isValid(false) validates every row including the empty
                // ones, so whether Next advances then depends on NetworkTextboxInCIDR.validate.
                boolean hasNetworks = hasNetworkEntries();
                if (isValid(hasNetworks)) {
                    directionObservable.notifyObservers(Navigator.Direction.NEXT);
                }
            }
        });
        super.addButton(nextButton);

        skipButton = new Label(MESSAGES.skip());
        skipButton.addStyleName(APPStyle.getCss().label14_16_R());
        skipButton.addStyleName(CSS.skipLabel());
        skipButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Passes null to every row so that input from a skipped step is not kept, and also
                // resets the warning and its error style.
                for (NetworkTextboxInCIDR networkBox : networkEntries) {
                    networkBox.setNetworkInCIDR(null);
                }
                warningMessage.setText("");
                warningMessage.setStyleName(APPStyle.getCss().labelError(), false);
                directionObservable.notifyObservers(Navigator.Direction.NEXT);
            }
        });
        super.addButton(skipButton);
    }

    @Override
    public void handleKeyEvent() {
        // Hide warning message
        warningMessage.setText("");
        warningMessage.setStyleName(APPStyle.getCss().labelError(), false);

        // focus on the next textbox in the editable table, if key ENTER is pressed and the current
        // cursor is in the textbox
        for (int i = 0; i < networkEntries.size(); i++) {
            // Enter in an address box moves to the same row's netmask box. In a netmask box it
            // moves to the next row's address box, for example from row 5 to row 6 once the second
            // column exists.
            NetworkTextboxInCIDR networkBoxInCIDR = networkEntries.get(i);
            if (networkBoxInCIDR.getAddressBox().isFocused()) {
                networkBoxInCIDR.getNetmaskBox().setFocus(true);
                return;
            } else if (networkBoxInCIDR.getNetmaskBox().isFocused()) {
                // The last row has no next row, so the loop carries on and Enter falls through to
                // the advance logic below.
                if (i < (networkEntries.size() - 1)) {
                    networkEntries.get(i + 1).getAddressBox().setFocus(true);
                    return;
                }
            }
        }
        // trigger next button otherwise

        if (hasNetworkEntries()) {
            if (isValid(true)) {
                nextButton.click();
            }
        } else {
            directionObservable.notifyObservers(Navigator.Direction.NEXT);
        }
    }

    /**
     * Checks if any networks are entered.
     */
    private boolean hasNetworkEntries() {
        // Returns true as soon as one row has non-whitespace text in either box; for example, a
        // row with only a netmask counts.
        boolean hasNetworks = false;
        for (NetworkTextboxInCIDR networkBox : networkEntries) {
            boolean isEmptyEntry = Strings.isNullOrEmpty(networkBox.getAddressBox().getText().trim())
                && Strings.isNullOrEmpty(networkBox.getNetmaskBox().getText().trim());
            if (isEmptyEntry) {
                continue;
            }
            hasNetworks = true;
            break;
        }
        return hasNetworks;
    }

    /**
     * @return current data, in case user manually changed the values
     */
    public ArrayList<String> getConfig() {
        // A HashSet removes duplicates, so two rows holding the same subnet give one entry, and
        // the returned list does not follow row order.
        Set<String> rv = Sets.newHashSet();

        for (NetworkTextboxInCIDR networkEntry : networkEntries) {
            // Rows whose combined value is null or empty are left out.
            if (Strings.isNullOrEmpty(networkEntry.getNetworkInCIDR())) {
                continue;
            }
            rv.add(networkEntry.getNetworkInCIDR());
        }

        return new ArrayList<>(rv);
    }

    /**
     * Clears any previous warning, then validates rows in order and stops at the first failure,
     * showing only that row's message. With couldBeEmpty true, rows blank in both boxes are
     * skipped, but a row with only one box filled is still validated.
     */
    private boolean isValid(boolean couldBeEmpty) {
        warningMessage.setText("");
        warningMessage.setStyleName(APPStyle.getCss().labelError(), false);

        for (NetworkTextboxInCIDR networkBox : networkEntries) {
            boolean isEmptyEntry = Strings.isNullOrEmpty(networkBox.getAddressBox().getText().trim())
                && Strings.isNullOrEmpty(networkBox.getNetmaskBox().getText().trim());
            if (couldBeEmpty && isEmptyEntry) {
                continue;
            }

            ValidationResult validationResult = networkBox.validate(true);
            if (!validationResult.isValid()) {
                warningMessage.setText(validationResult.getInvalidMessage());
                warningMessage.setStyleName(APPStyle.getCss().labelError(), true);
                return false;
            }
        }
        return true;
    }
}
