/*
 * Builds Font Awesome 5 icon markup as GWT SafeHtml. A Builder collects an optional icon, style,
 * size and effect, each an enum holding one CSS class name, and build() copies them into an
 * instance. toSafeHtml renders an empty i element whose class attribute joins the style class
 * (solid when unset) with whichever icon, size and effect classes were set, in that order,
 * separated by spaces. Nothing is validated, so unset parts are simply left out of the markup.
 */
package com.peldavik.ui.webconsole.client.utils.fontawesome;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 * Font Awesome utility to have an easy way to create icons.
 */
public class FontAwesome5 {

  /**
   * Placed before each class after the style class, so the attribute gets single spaces between
   * names and no leading space.
   */
  private static final String SPACE_CHAR = " ";
  /**
   * Any of these four fields may be null when the builder never set it; toSafeHtmlBuilder skips a
   * null part, except style, which falls back to SOLID.
   */
  private Icon icon;
  private Style style;
  private Size size;
  private Effect effect;

  public enum Icon {

    /**
     * Each constant carries the exact CSS class for one icon, and the constant name need not match
     * it, e.g. COMPACT_DISK yields "fa-compact-disc" and DOLLY_FLATBED yields
     * "fa-dolly-flatbed-alt".
     */
    ALIGN_JUSTIFY("fa-align-justify"),
    ANALYTICS("fa-analytics"),
    ANGLE_LEFT("fa-angle-left"),
    ANGLE_RIGHT("fa-angle-right"),
    BACKWARD("fa-backward"),
    BELL("fa-bell"),
    BOX("fa-box"),
    CARET_RIGHT("fa-caret-right"),
    CARET_LEFT("fa-caret-left"),
    CARET_UP("fa-caret-up"),
    CARET_DOWN("fa-caret-down"),
    CHECK("fa-check"),
    CHECK_CIRCLE("fa-check-circle"),
    CHEVRON_DOUBLE_LEFT("fa-chevron-double-left"),
    CHEVRON_DOUBLE_RIGHT("fa-chevron-double-right"),
    CIRCLE("fa-circle"),
    CIRCLE_NOTCH("fa-circle-notch"),
    CLONE("fa-clone"),
    CODE_BRANCH("fa-code-branch"),
    COMPACT_DISK("fa-compact-disc"),
    COPY("fa-copy"),
    DOLLY_FLATBED("fa-dolly-flatbed-alt"),
    DOWNLOAD("fa-download"),
    ELIPSIS_V("fa-ellipsis-v"),
    EXCHANGE("fa-exchange-alt"),
    EXCLAMATION_CIRCLE("fa-exclamation-circle"),
    EXCLAMATION_SQUARE("fa-exclamation-square"),
    EXCLAMATION_TRIANGLE("fa-exclamation-triangle"),
    FAST_BACKWARD("fa-fast-backward"),
    FAST_FORWARD("fa-fast-forward"),
    FILE_ALT("fa-file-alt"),
    FILE_UPLOAD("fa-file-upload"),
    FILTER("fa-filter"),
    FOLDER_OPEN("fa-folder-open"),
    FORWARD("fa-forward"),
    HDD("fa-hdd"),
    HOUSE("fa-house"),
    HOUR_GLASS_START("fa-hourglass-start"),
    INFO_CIRCLE("fa-info-circle"),
    INFO_SQUARE("fa-info-square"),
    KEYS_SKELETON("fa-key-skeleton"),
    LAYER_GROUP("fa-layer-group"),
    LIFE_RING("fa-life-ring"),
    LINK("fa-link"),
    MICROCHIP("fa-microchip"),
    PAUSE("fa-pause"),
    PAUSE_CIRCLE("fa-pause-circle"),
    PLAY("fa-play"),
    PLAY_CIRCLE("fa-play-circle"),
    QUESTION_CIRCLE("fa-question-circle"),
    ROBOT("fa-robot"),
    SEARCH("fa-search"),
    SEARCH_PLUS("fa-search-plus"),
    SERVER("fa-server"),
    SLIDERS_V_SQUARE("fa-sliders-v-square"),
    SLIDERS_H_SQUARE("fa-sliders-h-square"),
    SORT("fa-sort"),
    SORT_AMOUNT_DOWN("fa-sort-amount-down"),
    SORT_AMOUNT_UP("fa-sort-amount-up"),
    SORT_AMOUNT_DOWN_ALT("fa-sort-amount-down-alt"),
    SORT_AMOUNT_UP_ALT("fa-sort-amount-up-alt"),
    SPINNER("fa-spinner"),
    SPINNER_THIRD("fa-spinner-third"),
    STOP("fa-stop"),
    STOP_CIRCLE("fa-stop-circle"),
    STOPWATCH("fa-stopwatch"),
    SYNC_ALT("fa-sync-alt"),
    TACHOMETER_FAST("fa-tachometer-fast"),
    TIMES("fa-times"),
    TIMES_SQUARE("fa-times-square"),
    TRASH("fa-trash"),
    UNLINK("fa-unlink"),
    UPLOAD("fa-upload"),
    USER("fa-user"),
    WRENCH("fa-wrench");

    private String icon;

    Icon(final String icon) {
      this.icon = icon;
    }

    public String getValue() {
      return this.icon;
    }
  }

  public enum Style {

    /**
     * Style prefix class, always written first in the class attribute; SOLID is used when no style
     * was chosen.
     */
    SOLID("fas"),
    BRANDS("fab"),
    REGULAR("far"),
    LIGHT("fal"),
    DUOTONE("fad");

    private String style;

    Style(final String style) {
      this.style = style;
    }

    public String getValue() {
      return this.style;
    }
  }

  public enum Size {

    /**
     * Size class, appended after the icon class when set.
     */
    FA_XS("fa-xs"),
    FA_SM("fa-sm"),
    FA_LG("fa-lg"),
    FA_2X("fa-2x"),
    FA_3X("fa-3x"),
    FA_4X("fa-4x"),
    FA_5X("fa-5x"),
    FA_6X("fa-6x"),
    FA_7X("fa-7x"),
    FA_8X("fa-8x"),
    FA_9X("fa-9x"),
    FA_10X("fa-10x");

    private String size;

    Size(final String size) {
      this.size = size;
    }

    public String getValue() {
      return this.size;
    }
  }

  public enum Effect {

    /**
     * Only one effect can be held, so a spin or pulse animation cannot be combined with a rotation
     * on the same icon.
     */
    ANIMATION_SPIN("fa-spin"),
    ANIMATION_PULSE("fa-pulse"),
    ROTATE_90("fa-rotate-90"),
    ROTATE_180("fa-rotate-180"),
    ROTATE_270("fa-rotate-270");

    private String effect;

    Effect(final String effect) {
      this.effect = effect;
    }

    public String getValue() {
      return this.effect;
    }
  }

  /**
   * Each setter returns the same builder for chaining, and a repeated call keeps the last value.
   * build() can be called again after further changes; each call returns a new instance with the
   * values held at that moment.
   */
  public static class Builder {
    private Icon icon;
    private Style style;
    private Size size;
    private Effect effect;

    public Builder icon(final Icon icon) {
      this.icon = icon;
      return this;
    }

    public Builder style(final Style style) {
      this.style = style;
      return this;
    }

    public Builder size(final Size size) {
      this.size = size;
      return this;
    }

    public Builder effect(final Effect effect) {
      this.effect = effect;
      return this;
    }

    public FontAwesome5 build() {
      return new FontAwesome5(this);
    }
  }

  /**
   * Copies the four enum references, so later changes to the builder do not alter this instance.
   */
  public FontAwesome5(final Builder builder) {
    this.icon = builder.icon;
    this.style = builder.style;
    this.size = builder.size;
    this.effect = builder.effect;
  }

  public Icon getIcon() {
    return icon;
  }

  public Style getStyle() {
    return style;
  }

  public Size getSize() {
    return size;
  }

  /**
   * Returns the effect field, whether it is an animation or a fixed rotation.
   */
  public Effect getAnimation() {
    return effect;
  }

  public SafeHtml toSafeHtml() {
    return this.toSafeHtmlBuilder().toSafeHtml();
  }

  /**
   * Example: icon SEARCH with size FA_LG and no style or effect gives <i class="fas fa-search
   * fa-lg"></i>. appendHtmlConstant inserts the string without escaping, and every part of it here
   * comes from an enum constant.
   */
  public SafeHtmlBuilder toSafeHtmlBuilder() {
    return new SafeHtmlBuilder().appendHtmlConstant("<i class=\"" + (this.style != null ? this.style.getValue() : Style.SOLID.getValue()) + (this.icon != null ? SPACE_CHAR + this.icon.getValue() : "") + (this.size != null ? SPACE_CHAR + this.size.getValue() : "") + (this.effect != null ? SPACE_CHAR + this.effect.getValue() : "") + "\"></i>");
  }

}
