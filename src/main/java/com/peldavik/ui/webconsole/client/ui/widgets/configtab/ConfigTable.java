/*
 * Titled section: a flow panel holding the title label, an optional notice rendered as HTML, and a
 * table that gains one row per addRow call. The Header choice selects the title style, and
 * grayTitle overrides the title's color. setNotice updates the existing notice, or creates one the
 * first time it receives non-empty text.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import javax.annotation.Nullable;

public class ConfigTable extends Composite {

    public enum Header {H1,H2}

    private FlowPanel container = new FlowPanel();
    private Label titleLabel;
    private HTML noticeLabel;
    private FlexTableExtended table;

    public ConfigTable(String title, String notice) {
        this(title, notice, Header.H2, false);
    }

    public ConfigTable(String title, String notice, boolean grayTitle) {
        this(title, notice, Header.H2, grayTitle);
    }

    public ConfigTable(String title, @Nullable String notice, Header header, boolean grayTitle) {
        titleLabel = new Label(title);
        switch (header) {
            case H1:
                titleLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
                break;
            case H2:
                titleLabel.addStyleName(APPStyle.getCss().tableBoxHeader());
                break;
        }
        if (grayTitle) {
            titleLabel.getElement().getStyle().setColor(APPStyle.getCss().gray1());
        }
        container.add(titleLabel);

        // A null or empty notice creates no notice widget, and noticeLabel stays null until
        // setNotice is called.
        if (notice != null && !notice.isEmpty())
            addNotice(notice);

        table = new FlexTableExtended(0);
        container.add(table);
        initWidget(container);
    }

    public void addRow(Widget entry) {
        int row = table.getRowCount();
        // Unlike ConfigFormWidget.addRowEntry, this gives every row the top margin, including the
        // first.
        entry.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        table.setWidget(row, 0, entry);
    }


    public void setTitleLabel(String title) {
        this.titleLabel.setText(title);
    }

    public void setNotice(String notice) {
        // A notice created here is appended after the table, which is already in the container, so
        // it appears below the rows rather than under the title.
        if (noticeLabel == null)
            addNotice(notice);
        else
            noticeLabel.setHTML(notice);
    }

    private void addNotice(String notice) {
        if (!Strings.isNullOrEmpty(notice)) {
            noticeLabel = new HTML(notice);
            noticeLabel.addStyleName(APPStyle.getCss().label12_18_M_g());
            noticeLabel.addStyleName(APPStyle.getCss().configTextField());
            container.add(noticeLabel);
        }
    }

}
