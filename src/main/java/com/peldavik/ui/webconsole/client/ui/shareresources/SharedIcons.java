/*
 * Builds a fixed set of ready-made icon fragments as SafeHtml constants, all created once when the
 * class is first loaded. Most of the colored ones wrap a FontAwesome5 icon in a span whose inline
 * color comes from getCss(). The first such call creates the APPStyle singleton, which picks and
 * injects the vendor stylesheet. The colors are therefore fixed to the vendor found on the page at
 * load time and do not change afterwards. The solid group later in the file has no wrapper, so
 * those icons take their color from wherever they are inserted.
 */
package com.peldavik.ui.webconsole.client.ui.shareresources;

import static com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle.getCss;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Effect.ANIMATION_SPIN;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Effect;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Size;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Style;

/**
 * Class holding easy to reach fontawesome icons.
 */
public class SharedIcons {

    /**
     * The color string from getCss() is placed inside a single-quoted style attribute through
     * appendHtmlConstant, which adds the text as-is, so it must not contain a single quote.
     */
    public static final SafeHtml INFO_SQUARE_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().gray2() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.INFO_SQUARE).size(Size.FA_LG).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Same exclamation-square glyph as ERROR_SQUARE_ICON; the two differ only in yellow versus
     * red.
     */
    public static final SafeHtml WARNING_SQUARE_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().yellow() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.EXCLAMATION_SQUARE).size(Size.FA_LG).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * No size is passed to the builder, unlike the FA_LG of WARNING_SQUARE_ICON, so the glyph
     * keeps the size of the text around it.
     */
    public static final SafeHtml WARNING_SQUARE_ICON_FREE_SIZE = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().yellow() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.EXCLAMATION_SQUARE).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * The triangle variant in yellow without a size; WARNING_TRIANGLE_ICON_2X is the doubled form.
     */
    public static final SafeHtml WARNING_TRIANGLE_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().yellow() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.EXCLAMATION_TRIANGLE).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * FA_2X makes this the large triangle for places that need more weight than inline text.
     */
    public static final SafeHtml WARNING_TRIANGLE_ICON_2X = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().yellow() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.EXCLAMATION_TRIANGLE).size(Size.FA_2X).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Red counterpart of WARNING_SQUARE_ICON, built with the same glyph and the same FA_LG size.
     */
    public static final SafeHtml ERROR_SQUARE_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().red() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.EXCLAMATION_SQUARE).size(Size.FA_LG).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * The times-square glyph at FA_LG, colored red like the error icons.
     */
    public static final SafeHtml DAMAGE_SQUARE_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().red() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.TIMES_SQUARE).size(Size.FA_LG).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Same as DAMAGE_SQUARE_ICON but with no size set, so it follows the surrounding font size.
     */
    public static final SafeHtml DAMAGE_SQUARE_ICON_FREE_SIZE = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().red() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.TIMES_SQUARE).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Red triangle at the default size, the error match for WARNING_TRIANGLE_ICON.
     */
    public static final SafeHtml ERROR_TRIANGLE_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().red() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.EXCLAMATION_TRIANGLE).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Red triangle at FA_2X, the error match for WARNING_TRIANGLE_ICON_2X.
     */
    public static final SafeHtml ERROR_TRIANGLE_ICON_2X = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().red() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.EXCLAMATION_TRIANGLE).size(Size.FA_2X).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * The caret icons share primaryActionColor, so they follow the vendor's action color rather
     * than a status color.
     */
    public static final SafeHtml CARET_UP_ACTION_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().primaryActionColor() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.CARET_UP).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Down-pointing caret built the same way as CARET_UP_ACTION_ICON.
     */
    public static final SafeHtml CARET_DOWN_ACTION_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().primaryActionColor() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.CARET_DOWN).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Right-pointing caret built the same way as the other action carets.
     */
    public static final SafeHtml CARET_RIGHT_ACTION_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().primaryActionColor() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.CARET_RIGHT).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Uses Style.LIGHT, the thinner variant of the times glyph, colored with the action color.
     */
    public static final SafeHtml CLOSE = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().primaryActionColor() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.TIMES).style(Style.LIGHT).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * ANIMATION_SPIN makes the glyph rotate on its own, so it can be shown as a loading marker
     * without any extra script.
     */
    public static final SafeHtml SPINNER = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().primaryActionColor() + "'>")
            .append(
                    new FontAwesome5.Builder().icon(Icon.SPINNER).effect(ANIMATION_SPIN).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Besides the color, the style fixes opacity at 0.4 and font-size at 11px, so this icon is
     * muted and does not scale with the text around it.
     */
    public static final SafeHtml FILTER_LIST = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().blue1() + ";opacity:0.4;font-size:11px'>")
            .append(new FontAwesome5.Builder().icon(Icon.FILTER).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Green check circle, paired with ERROR_CIRCLE for success and failure states.
     */
    public static final SafeHtml SUCCESS_CIRCLE = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().green() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.CHECK_CIRCLE).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Red exclamation circle, the failure counterpart of SUCCESS_CIRCLE.
     */
    public static final SafeHtml ERROR_CIRCLE = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().red() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.EXCLAMATION_CIRCLE).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    /**
     * Colored with blue3, unlike QUESTION_CIRCLE_SOLID below, which has no color wrapper.
     */
    public static final SafeHtml QUESTION_CIRCLE_ICON = new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='color: " + getCss().blue3() + "'>")
            .append(new FontAwesome5.Builder().icon(Icon.QUESTION_CIRCLE).build().toSafeHtml())
            .appendHtmlConstant("</span>").toSafeHtml();

    // FA SOLID


    public static final SafeHtml CLONE_SOLID = new FontAwesome5.Builder()
            .icon(Icon.CLONE)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Like every icon in this group, it is the bare builder output with no span, so it takes its
     * color from the element it is placed in.
     */
    public static final SafeHtml COPY_SOLID = new FontAwesome5.Builder()
            .icon(Icon.COPY)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Bare solid robot glyph.
     */
    public static final SafeHtml ROBOT_SOLID = new FontAwesome5.Builder()
            .icon(Icon.ROBOT)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Bare solid hard-disk glyph.
     */
    public static final SafeHtml HDD_SOLID = new FontAwesome5.Builder()
            .icon(Icon.HDD)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Bare solid microchip glyph; NVME_SOLID reuses it as its base.
     */
    public static final SafeHtml MICROCHIP_SOLID = new FontAwesome5.Builder()
            .icon(Icon.MICROCHIP)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Stacks a letter on the microchip glyph. The outer span is relative so that the inner
     * absolute span, with left 0, width 100% and centered text, sits over the chip. The letter is
     * sized at 0.4em of the icon and uses the fa-inverse class, and line-height inherit keeps it
     * aligned vertically with the glyph.
     */
    public static final SafeHtml NVME_SOLID = new SafeHtmlBuilder()
                    .appendHtmlConstant("<span style=\"position: relative;\">")
                    .append(new FontAwesome5.Builder()
                            .icon(Icon.MICROCHIP)
                            .style(Style.SOLID)
                            .build().toSafeHtml())
                    .appendHtmlConstant(
                            "<span class=\"fa-inverse\"" + " style=\"font-weight:800; font-size:0.4em; "
                                    + "left:0; position:absolute; text-align:center; width:100%; " + "line-height:inherit;\">N"
                                    + "</span>")
                    .appendHtmlConstant("</span>")
                    .toSafeHtml();

    /**
     * Uses Style.REGULAR, unlike the SOLID style of its neighbours.
     */
    public static final SafeHtml ALIGN_JUSTIFY_REGULAR = new FontAwesome5.Builder()
            .icon(Icon.ALIGN_JUSTIFY)
            .style(Style.REGULAR)
            .build()
            .toSafeHtml();

    /**
     * Bare solid layer-group glyph; LAYER_GROUP_LIGHT_VERTICAL is the rotated light form.
     */
    public static final SafeHtml LAYER_GROUP_SOLID = new FontAwesome5.Builder()
            .icon(Icon.LAYER_GROUP)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * ROTATE_90 turns the stacked layers on their side, and LIGHT gives the thinner strokes.
     */
    public static final SafeHtml LAYER_GROUP_LIGHT_VERTICAL = new FontAwesome5.Builder()
            .icon(Icon.LAYER_GROUP)
            .style(Style.LIGHT)
            .effect(Effect.ROTATE_90)
            .build()
            .toSafeHtml();

    /**
     * Uncolored solid form of the question circle, as opposed to the blue QUESTION_CIRCLE_ICON.
     */
    public static final SafeHtml QUESTION_CIRCLE_SOLID = new FontAwesome5.Builder()
            .icon(Icon.QUESTION_CIRCLE)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Bare solid download glyph, paired with UPLOAD_SOLID.
     */
    public static final SafeHtml DOWNLOAD_SOLID = new FontAwesome5.Builder()
            .icon(Icon.DOWNLOAD)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Bare solid upload glyph.
     */
    public static final SafeHtml UPLOAD_SOLID = new FontAwesome5.Builder()
            .icon(Icon.UPLOAD)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Bare solid link glyph, paired with UNLINK_SOLID.
     */
    public static final SafeHtml LINK_SOLID = new FontAwesome5.Builder()
            .icon(Icon.LINK)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Bare solid unlink glyph.
     */
    public static final SafeHtml UNLINK_SOLID = new FontAwesome5.Builder()
            .icon(Icon.UNLINK)
            .style(Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * The class holds only static constants, so it is never instantiated.
     */
    private SharedIcons() {}
}
