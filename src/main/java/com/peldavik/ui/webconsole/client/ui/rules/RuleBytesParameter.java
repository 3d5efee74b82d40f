/*
 * Provides a rule parameter editor for a byte amount: a number box plus a unit list of bytes, KiB,
 * MiB, GiB and TiB. setValue takes a byte count and shows it as a number in a unit. getLongValue
 * multiplies the shown number back by the selected unit's size from Units. A forced unit set in
 * the constructor leaves a single unit in the list, and setValue then disables the list.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.LongBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.shared.Units;

import javax.annotation.Nullable;

public class RuleBytesParameter extends Composite implements RuleParameter {
  public interface WidgetMesssages extends Messages {

    /** Translated "bytes". */
    @DefaultMessage("bytes")
    @Description("Menu entry for unit bytes.")
    String unitBytes();

    /** Translated "KiB". */
    @DefaultMessage("KiB")
    @Description("Menu entry for unit kibibytes.")
    String unitKiB();

    /** Translated "MiB". */
    @DefaultMessage("MiB")
    @Description("Menu entry for unit MiB.")
    String unitMiB();

    /** Translated "GiB". */
    @DefaultMessage("GiB")
    @Description("Menu entry for unit GiB.")
    String unitGiB();

    /** Translated "TiB". */
    @DefaultMessage("TiB")
    @Description("Menu entry for unit TiB.")
    String unitTiB();
  }

  public interface Resources extends ClientBundle {
    /**
     * The styles used in this widget.
     */
    @Source("css/RuleParameter.css")
    Css css();

    interface Css extends CssResource {
      String customInputField();

      String customListBox();
    }
  }

  /**
   * Each constant's name is stored as the list item value, and getLongValue reads it back with
   * valueOf.
   */
  public enum Unit {
    BYTES, KIB, MIB, GIB, TIB;
  }

  private static final WidgetMesssages MESSAGES = GWT.create(WidgetMesssages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  private LongBox valueBox;
  private ListBox unitSelector;

  /**
   * Null means all units are offered.
   */
  private Unit forceUnit;

  public RuleBytesParameter() {
    this(null);
  }

  public RuleBytesParameter(@Nullable Unit forceUnit) {
    this.forceUnit = forceUnit;

    HorizontalPanel panel = new HorizontalPanel();

    valueBox = new LongBox();
    valueBox.addStyleName(APPStyle.getCss().inputField());
    valueBox.addStyleName(CSS.customInputField());
    panel.add(valueBox);
    // An empty or negative entry is reset to 0 when the box reports a change.
    valueBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        if (valueBox.getValue() == null || valueBox.getValue() < 0) {
          valueBox.setValue(0l);
        }
      }
    });

    unitSelector = new ListBox();
    unitSelector.addStyleName(APPStyle.getCss().formBoxListBox());
    unitSelector.addStyleName(CSS.customListBox());
    panel.add(unitSelector);

    // Items are added in enum order, so indices 0 to 4 match the setSelectedIndex calls in
    // setValue. With a forced unit, its single item sits at index 0.
    if (forceUnit == null) {
      unitSelector.addItem(MESSAGES.unitBytes(), Unit.BYTES.name());
      unitSelector.addItem(MESSAGES.unitKiB(), Unit.KIB.name());
      unitSelector.addItem(MESSAGES.unitMiB(), Unit.MIB.name());
      unitSelector.addItem(MESSAGES.unitGiB(), Unit.GIB.name());
      unitSelector.addItem(MESSAGES.unitTiB(), Unit.TIB.name());
    } else {
      switch (forceUnit) {
        case BYTES:
          unitSelector.addItem(MESSAGES.unitBytes(), Unit.BYTES.name());
          break;
        case KIB:
          unitSelector.addItem(MESSAGES.unitKiB(), Unit.KIB.name());
          break;
        case MIB:
          unitSelector.addItem(MESSAGES.unitMiB(), Unit.MIB.name());
          break;
        case GIB:
          unitSelector.addItem(MESSAGES.unitGiB(), Unit.GIB.name());
          break;
        case TIB:
          unitSelector.addItem(MESSAGES.unitTiB(), Unit.TIB.name());
          break;
        default:
          break;
      }
    }

    // All composites must call initWidget() in their constructors.
    initWidget(panel);
  }

  /**
   * False whenever the box yields no number, including when it is empty.
   */
  @Override
  public boolean hasValue() {
    return !(valueBox.getValue() == null);
  }

  /**
   * A null byte count is treated as 0.
   */
  @Override
  public void setValue(Long bytes) {
    long value = bytes == null ? 0 : bytes;

    // With a forced unit, integer division drops any remainder. For example, 1536 bytes with KIB
    // shows 1, and getLongValue then returns 1024.
    if (forceUnit != null) {
      unitSelector.setEnabled(false);
      switch (forceUnit) {
        case BYTES:
          valueBox.setValue(value);
          break;
        case KIB:
          valueBox.setValue(value / Units.KIB_IN_BYTES);
          break;
        case MIB:
          valueBox.setValue(value / Units.MIB_IN_BYTES);
          break;
        case GIB:
          valueBox.setValue(value / Units.GIB_IN_BYTES);
          break;
        case TIB:
          valueBox.setValue(value / Units.TIB_IN_BYTES);
          break;
        default:
          break;
      }
    } else {
      // Picks the largest unit that divides the value with nothing left over, so no precision is
      // lost. Example: 3221225472 is 3 GiB, while 1536 is 1.5 KiB and so stays 1536 bytes. Zero
      // also falls to bytes.
      if (value / Units.TIB_IN_BYTES >= 1 && value % Units.TIB_IN_BYTES == 0) {
        valueBox.setValue(value / Units.TIB_IN_BYTES);
        unitSelector.setSelectedIndex(4);
      } else if (value / Units.GIB_IN_BYTES >= 1 && value % Units.GIB_IN_BYTES == 0) {
        valueBox.setValue(value / Units.GIB_IN_BYTES);
        unitSelector.setSelectedIndex(3);
      } else if (value / Units.MIB_IN_BYTES >= 1 && value % Units.MIB_IN_BYTES == 0) {
        valueBox.setValue(value / Units.MIB_IN_BYTES);
        unitSelector.setSelectedIndex(2);
      } else if (value / Units.KIB_IN_BYTES >= 1 && value % Units.KIB_IN_BYTES == 0) {
        valueBox.setValue(value / Units.KIB_IN_BYTES);
        unitSelector.setSelectedIndex(1);
      } else {
        valueBox.setValue(value);
        unitSelector.setSelectedIndex(0);
      }
    }
  }

  /**
   * Any string that Long.parseLong rejects, null included, sets the value to 0.
   */
  @Override
  public void setValue(String value) {
    long converted = 0;
    try {
      converted = Long.parseLong(value);
    } catch (NumberFormatException ignore) {
      // Unparsable input falls back to 0
    }
    setValue(converted);
  }

  /**
   * Returns the total in bytes as a decimal string, not the number shown in the box.
   */
  @Override
  public String getValue() {
    if (valueBox.getValue() == null) {
      return "0";
    } else {
      return String.valueOf(getLongValue());
    }
  }

  /**
   * An empty box is reset to 0 as a side effect, so a later hasValue call returns true.
   */
  @Override
  public Long getLongValue() {
    if (valueBox.getValue() == null) {
      valueBox.setValue(0l);
      return 0l;
    } else {
      // The selected item's stored value names the unit. For example, 3 with GIB returns 3 ×
      // GIB_IN_BYTES.
      switch (Unit.valueOf(unitSelector.getValue(unitSelector.getSelectedIndex()))) {
        case BYTES:
          return valueBox.getValue();
        case KIB:
          // KiB
          return valueBox.getValue() * Units.KIB_IN_BYTES;
        case MIB:
          // MiB
          return valueBox.getValue() * Units.MIB_IN_BYTES;
        case GIB:
          // GiB
          return valueBox.getValue() * Units.GIB_IN_BYTES;
        case TIB:
          // TiB
          return valueBox.getValue() * Units.TIB_IN_BYTES;
        default:
          throw new IllegalStateException("Unknown multiplier selected");
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    valueBox.setEnabled(enabled);
    unitSelector.setEnabled(enabled);
  }

  public void setFocus(boolean enabled) {
    valueBox.setFocus(enabled);
  }

  public Element getValueBoxElement() {
    return valueBox.getElement();
  }
}
