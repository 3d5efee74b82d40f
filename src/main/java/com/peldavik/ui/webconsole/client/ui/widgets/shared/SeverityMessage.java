/*
 * Builds a one-row table with a severity icon in the first cell and an HTML message in the second;
 * the level given to the constructor picks the icon, and later calls restyle or replace only the
 * message cell.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public class SeverityMessage extends FlexTableExtended {
    private HTML explainingMessage;

    public enum Level {
        WARNING,
        DANGER
    }

    public SeverityMessage(String text, Level messageLevel) {
        HTML SeverityIcon = new HTML(SharedIcons.WARNING_TRIANGLE_ICON);        

         // A null level makes this switch throw a NullPointerException before any cell is filled.
         switch (messageLevel) {
                case DANGER:
                    SeverityIcon.setHTML(SharedIcons.ERROR_TRIANGLE_ICON);
                break;
                case WARNING:
                    SeverityIcon.setHTML(SharedIcons.WARNING_TRIANGLE_ICON);
                break;
                default:
                    throw new IllegalStateException("Unknown message level: " + messageLevel);
        }
        setWidget(0, 0, SeverityIcon);
        // The padding and font size are set on the icon's cell (0,0), not on the message cell.
        getCellFormatter().getElement(0, 0).getStyle().setPaddingRight(18, Unit.PX);
        getCellFormatter().getElement(0, 0).getStyle().setFontSize(18, Unit.PX);

        explainingMessage = new HTML(text);
        explainingMessage.addStyleName(APPStyle.getCss().label14_21_R());
        explainingMessage.addStyleName(APPStyle.getCss().configTextField());
        setWidget(0, 1, explainingMessage);
    }

    public void addStyleToMessage(String stylename) {
        explainingMessage.addStyleName(stylename);
    }

    /**
     * Replaces the message as HTML, so markup in the text is rendered rather than shown literally.
     */
    public void setExplainingMessage(String text) {
        explainingMessage.setHTML(text);
    }
}
