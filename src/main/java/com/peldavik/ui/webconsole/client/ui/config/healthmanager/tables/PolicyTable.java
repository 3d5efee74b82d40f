/*
 * Lays out a generic policy section: a title, an optional notice, an optional enable switch and a
 * table of item rows that callers append with addPolicyItem. Toggling the switch shows the item
 * table and hides the optional placeholder widget, or the reverse. Each PolicyItem becomes its own
 * small table with an optional notice above, the value widget and an optional right-side comment
 * in the middle, and an optional comment below; the value widget's styling depends on its type.
 * Read-only state is only stored, and it reaches the switch on the next setEnableCheckBox call.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DoubleBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.LongBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import javax.annotation.Nullable;

public class PolicyTable extends Composite {


    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private final static Resources RES = GWT.create(Resources.class);
    private final static Resources.Css CSS = RES.css();

    /**
     * Holds one nested item table per row; this is the widget the enable switch shows and hides.
     */
    private FlexTableExtended policyTable;
    private SwitchEntry enableSwitch;
    private Integer noticeWidthInPx;

    /**
     * Only read by setEnableCheckBox, so changing it has no visible effect until that method runs.
     */
    private boolean readOnly;

    @Nullable
    private Widget placeholderForDisabledState;

    static {
        // Runs once when the class loads, so the class names that every instance adds are backed
        // by injected rules.
        CSS.ensureInjected();
    }

    public PolicyTable(String policyName, @Nullable String notice, @Nullable Integer width) {
        // Shorthand that adds the enable switch and uses no placeholder.
        this(policyName, notice, width, null, true);
    }

    public PolicyTable(String policyName, @Nullable String notice, @Nullable Integer width, @Nullable Widget placeholderForDisabledState, boolean addEnableSwitch) {
        this.noticeWidthInPx = width;
        this.placeholderForDisabledState = placeholderForDisabledState;

        FlowPanel container = new FlowPanel();

        Label title = new Label(policyName);
        title.addStyleName(APPStyle.getCss().tableBoxHeader());
        container.add(title);


        FlexTableExtended titlePanel = new FlexTableExtended(0);
        titlePanel.setCellPaddingBottomPx(APPStyle.getCss().marginBetweenConfigEntryRows());
        container.add(titlePanel);

        // The notice goes into the panel's next free row; the switch, if added, takes the row
        // after it.
        int i = titlePanel.getRowCount();

        if (!Strings.isNullOrEmpty(notice)) {
            titlePanel.setWidget(i, 0, new HTML(notice));
            titlePanel.getCellFormatter().addStyleName(i, 0, APPStyle.getCss().label12_18_M_g());
            titlePanel.getCellFormatter().addStyleName(i, 0, APPStyle.getCss().configTextField());
        }

        // The switch is created and turned on even when it is not added, so getEnabled then
        // reports true unless setEnableCheckBox changes it.
        this.enableSwitch = new SwitchEntry(MESSAGES.enable(policyName));
        enableSwitch.addStyleName(CSS.checkBox());
        enableSwitch.setSwitchOn(true);

        if (addEnableSwitch) {
            // The handler uses the policyTable field assigned further down; it only runs on later
            // value changes, after construction has finished.
            enableSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
                @Override
                public void update(Boolean aBoolean) {
                    policyTable.setVisible(aBoolean);
                    if (placeholderForDisabledState != null) {
                        placeholderForDisabledState.setVisible(!aBoolean);
                    }
                }
            });
            titlePanel.setWidget(titlePanel.getRowCount(), 0, enableSwitch);
        }
        policyTable = new FlexTableExtended(0);

        container.add(policyTable);

        // The placeholder starts hidden because the switch was just turned on; it is added last,
        // so it sits below the item table.
        if (placeholderForDisabledState != null) {
            placeholderForDisabledState.setVisible(!enableSwitch.getValue());
            container.add(placeholderForDisabledState);
        }

        initWidget(container);
    }

    /**
     * Null items are ignored and yield null. Otherwise the built item table goes into the next
     * free row and is returned so the caller can keep it, for example to hide that row later.
     */
    public FlexTableExtended addPolicyItem(PolicyItem policyItem) {
        if (policyItem == null) {
            return null;
        }
        FlexTableExtended itemTable = createItemRow(policyItem);
        policyTable.setWidget(policyTable.getRowCount(), 0, itemTable);
        return itemTable;
    }


    public void setEnableCheckBox(boolean checked) {
        // Applies the stored read-only flag to the switch each time its value is set.
        enableSwitch.setEnabled(!readOnly);
        enableSwitch.setSwitchOn(checked, true);
    }

    public boolean getEnabled() {
        return enableSwitch.getValue();
    }

    /**
     * All content goes into column 1; column 0 stays empty. With a notice, a value box and a
     * comment, the notice sits at row 0, the box table at row 1 and the comment at row 2, and
     * since there are three rows the cells of row 0 are top-aligned. With only a value box,
     * everything sits in row 0 and no alignment is applied.
     */
    private FlexTableExtended createItemRow(PolicyItem policyItem) {
        FlexTableExtended itemTable = new FlexTableExtended(0);
        itemTable.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        if (policyItem == null) {
            return itemTable;
        }
        HTML noticeHTML = policyItem.getNotice();
        HTML commentHTML = policyItem.getComment();
        HTML commentRightHTML = policyItem.getCommentRight();
        Widget valueBox = policyItem.getValueBox();

        int noticeRow = 0;
        if (noticeHTML != null) {
            noticeHTML.addStyleName(APPStyle.getCss().label12_18_M_g());
            noticeHTML.getElement().getStyle().setMarginBottom(4, Style.Unit.PX);
            setWidgetWidth(noticeHTML, noticeWidthInPx);
            itemTable.setWidget(noticeRow, 1, noticeHTML);
        }

        // Without a notice the box table takes row 0; with one it takes the next row.
        int boxRow = noticeHTML == null ? 0 : itemTable.getRowCount();
        FlexTableExtended boxTable = new FlexTableExtended();
        boxTable.setCellPadding(0);
        boxTable.setCellSpacing(0);
        itemTable.setWidget(boxRow, 1, boxTable);

        if (valueBox != null) {
            boxTable.setCellPaddingRightPx(5);
            // Styling depends only on the widget's runtime type; widgets of other types are placed
            // without extra styles.
            if (valueBox instanceof CheckBox) {
                valueBox.addStyleName(CSS.checkBox());
            }
            if (valueBox instanceof IntegerBox || valueBox instanceof LongBox || valueBox instanceof DoubleBox) {
                valueBox.addStyleName(APPStyle.getCss().inputField());
                valueBox.addStyleName(CSS.numberField());
            }
            if (valueBox instanceof ListBox) {
                valueBox.addStyleName(APPStyle.getCss().formBoxListBox());
                valueBox.addStyleName(CSS.customListBox());
            }
            boxTable.setWidget(0, 0, valueBox);
        }

        if (commentRightHTML != null) {
            commentRightHTML.addStyleName(APPStyle.getCss().label12_18_M_g());
            // The right comment goes into the next free cell of row 0, after the value box when
            // one was placed.
            boxTable.setWidget(0, boxTable.getCellCount(0), commentRightHTML);
        }

        // Read after the box row exists, so the comment always lands below it.
        int commentRow = itemTable.getRowCount();
        if (commentHTML != null) {
            commentHTML.addStyleName(APPStyle.getCss().label12_18_M_g());
            itemTable.setWidget(commentRow, 1, commentHTML);
        }

        // Top alignment is applied only when the item spans more than one row.
        if (itemTable.getRowCount() > 1) {
            itemTable.getCellCount(0);
            for (int i = 0; i < itemTable.getCellCount(0); i++) {
                itemTable.getCellFormatter().setVerticalAlignment(0, i, HasVerticalAlignment.ALIGN_TOP);
            }
        }
        return itemTable;
    }

    private static void setWidgetWidth(Widget widget, Integer width) {
        // A null width leaves the widget's width unset.
        if (width != null) {
            widget.getElement().getStyle().setWidth(width, Style.Unit.PX);
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }


    public static interface Resources extends ClientBundle {
        /**
         * GWT resolves this path relative to the package of this interface when it builds the
         * bundle.
         */
        @Source("../css/PolicyTable.css")
        Resources.Css css();

        interface Css extends CssResource {

            String noticeLabel();

            String checkBox();
            String numberField();
            String enableGrid();
            String itemGrid();
            String customListBox();
        }
    }

    /**
     * Null or empty strings produce no HTML widget, so createItemRow skips the matching notice or
     * comment row; non-empty strings are rendered as HTML.
     */
    public static class PolicyItem {
        private HTML notice;
        private HTML comment;
        private HTML commentRight;
        private Widget valueBox;

        public PolicyItem(@Nullable String noticeString, @Nullable String commentString, @Nullable String commentRightString, Widget valueBox) {
            if (!Strings.isNullOrEmpty(noticeString)) {
                this.notice = new HTML(noticeString);
            }
            if (!Strings.isNullOrEmpty(commentString)) {
                this.comment = new HTML(commentString);
            }
            if (!Strings.isNullOrEmpty(commentRightString)) {
                this.commentRight = new HTML(commentRightString);
            }
            this.valueBox = valueBox;
        }

        public HTML getNotice() {
            return notice;
        }

        public HTML getComment() {
            return comment;
        }

        public HTML getCommentRight() {
            return commentRight;
        }

        public Widget getValueBox() {
            return valueBox;
        }
    }

    public interface WidgetMessages extends Messages {

        /**
         * {0} receives the policy name to form the switch label.
         */
        @DefaultMessage("Enable \"{0}\" policy")
        @LocalizableResource.Description("Label for the header") String enable(String policyName);
    }
}
