/*
 * Extends the GWT FlexTable with per-side cell paddings in pixels that are written onto the cell
 * elements. The four padding fields start at 0. Each setter stores its value and reapplies all
 * four to every existing cell, while the Widget overload of setWidget applies the current values
 * to the one cell it fills. Two static factories build a grid without padding that holds a widget
 * beside a question icon, optionally with a comment label in the row below.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.tables;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.QuestionIcon;

public class FlexTableExtended extends FlexTable {

    /**
     * These values reach a cell only when a Widget is placed in it or a padding setter runs, so
     * cells filled in other ways get them only at the next setter call.
     */
    private double cellPaddingRightPx;
    private double cellPaddingLeftPx;
    private double cellPaddingTopPx;
    private double cellPaddingBottomPx;

    public FlexTableExtended() {
        super();
    }

    public FlexTableExtended(int cellPadding) {
        super();
        // The same value is used for both HTML cell padding and cell spacing; the factories pass
        // 0.
        setCellPadding(cellPadding);
        setCellSpacing(cellPadding);
    }

    @Override
    public void setWidget(int row, int column, Widget widget) {
        super.setWidget(row, column, widget);
        // Runs after super.setWidget, because the cell element must exist before its style can be
        // set.
        setupPaddings(row, column);
    }

    /**
     * Widget arguments bind to the more specific overload above; this one only forwards to the
     * superclass.
     */
    public void setWidget(int row, int column, IsWidget widget) {
        super.setWidget(row, column, widget);
    }

    public int getCellCountOrZero(int rowIndex) {
        // Any exception from getCellCount, as for a row not yet created, is turned into 0.
        try {
            return getCellCount(rowIndex);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public double getCellPaddingRightPx() {
        return cellPaddingRightPx;
    }

    public void setCellPaddingRightPx(double cellPaddingRightPx) {
        this.cellPaddingRightPx = cellPaddingRightPx;
        updateCellPadding();
    }

    public double getCellPaddingLeftPx() {
        return cellPaddingLeftPx;
    }

    public void setCellPaddingLeftPx(double cellPaddingLeftPx) {
        this.cellPaddingLeftPx = cellPaddingLeftPx;
        updateCellPadding();
    }

    public double getCellPaddingTopPx() {
        return cellPaddingTopPx;
    }

    public void setCellPaddingTopPx(double cellPaddingTopPx) {
        this.cellPaddingTopPx = cellPaddingTopPx;
        updateCellPadding();
    }

    public double getCellPaddingBottomPx() {
        return cellPaddingBottomPx;
    }

    public void setCellPaddingBottomPx(double cellPaddingBottomPx) {
        this.cellPaddingBottomPx = cellPaddingBottomPx;
        updateCellPadding();
    }

    private void updateCellPadding() {
        int rowCount = getRowCount();
        // Uses each row's own cell count, since rows of a FlexTable can differ in length.
        for (int row = 0; row < rowCount; row++) {
            int cellCount = getCellCount(row);
            for (int column = 0; column < cellCount; column++) {
                setupPaddings(row, column);
            }
        }
    }

    private void setupPaddings(int row, int column) {
        getCellFormatter().getElement(row, column).getStyle().setPaddingBottom(cellPaddingBottomPx, Style.Unit.PX);
        getCellFormatter().getElement(row, column).getStyle().setPaddingTop(cellPaddingTopPx, Style.Unit.PX);
        getCellFormatter().getElement(row, column).getStyle().setPaddingLeft(cellPaddingLeftPx, Style.Unit.PX);
        getCellFormatter().getElement(row, column).getStyle().setPaddingRight(cellPaddingRightPx, Style.Unit.PX);
    }

    public static FlexTableExtended createRowWithQuestion(
            Widget widget,
            String questionIconTitle,
            String questionIconText) {
        FlexTableExtended gridWithQuestion = new FlexTableExtended(0);
        gridWithQuestion.setWidget(0, 0, widget);
        // Row 0 holds the widget in column 0 and the icon in column 1.
        gridWithQuestion.setWidget(0, 1, new QuestionIcon(questionIconTitle, questionIconText));
        return gridWithQuestion;
    }

    public static FlexTableExtended createRowWithQuestionAndComment(
            Widget widget,
            String questionIconTitle,
            String questionIconText,
            String comment) {
        FlexTableExtended grid = new FlexTableExtended(0);
        grid.setWidget(0, 0, widget);
        grid.setWidget(0, 1, new QuestionIcon(questionIconTitle, questionIconText));
        Label label = new Label(comment);
        label.addStyleName(APPStyle.getCss().label12_16_R_g());
        // The comment goes in row 1, column 0, directly below the widget, so row 1 has only one
        // cell.
        grid.setWidget(1, 0, label);
        return grid;
    }
}
