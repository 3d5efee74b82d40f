package com.peldavik.ui.webconsole.client.utils;

import com.peldavik.ui.webconsole.client.utils.NumberUnit.NumberSystem;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats numbers with a unit prefix: byte counts as e.g. "1.55 GB" (decimal units) or
 * "1.44 GiB" (binary units), other counts as e.g. "1.55 k". The number is shown with the
 * fraction digits of the pattern: the digits after its '.' are the most shown, the '0's among
 * them the fewest, so "0.##" gives "1.5" and "2", "0.0" gives "1.5" and "2.0", "#" gives "2".
 * Values below one step of the unit system keep their plain form ("999 B", "999"). A joined
 * format leaves out the blank between number and unit ("1.55k").
 */
public class NumberUnitFormatter {

  /**
   * What the formatted numbers count.
   */
  public enum UnitType {
    /** Bytes in steps of 1000: B, kB, MB, ... */
    DECIMAL_BYTES,
    /** Bytes in steps of 1024: B, KiB, MiB, ... */
    BINARY_BYTES,
    /** Plain counts in steps of 1000: k, M, G, ... */
    NUMBER
  }

  /**
   * Up to two fraction digits and none forced: 1.5 shows as "1.5" and 2.0 as "2".
   */
  private static final String DEFAULT_PATTERN = "0.##";
  /**
   * At most one fraction digit: 1.55 shows as "1.6".
   */
  private static final String SHORT_PATTERN = "0.#";

  /**
   * A value split into its formatted number and its unit, for widgets that show the two apart.
   */
  public static class FormatEntity {
    private final NumberUnit numberUnit;
    private final String formattedNumber;
    private final String formattedUnit;

    FormatEntity(NumberUnit numberUnit, String formattedNumber, String formattedUnit) {
      this.numberUnit = numberUnit;
      this.formattedNumber = formattedNumber;
      this.formattedUnit = formattedUnit;
    }

    public NumberUnit getNumberUnit() {
      return numberUnit;
    }

    public String getFormattedNumber() {
      return formattedNumber;
    }

    public String getFormattedUnit() {
      return formattedUnit;
    }
  }

  private final UnitType unitType;
  private final int minFractionDigits;
  private final int maxFractionDigits;
  private final boolean joined;

  /**
   * Only the fraction part of the pattern is read; the integer part before the '.' has no effect.
   */
  private NumberUnitFormatter(UnitType unitType, String pattern, boolean joined) {
    this.unitType = unitType;
    this.joined = joined;
    // A pattern without '.' allows no fraction digits at all: "#" and "0" both give 0 and 0.
    int point = pattern.indexOf('.');
    String fraction = point < 0 ? "" : pattern.substring(point + 1);
    this.maxFractionDigits = fraction.length();
    // Every character other than '#' counts towards the minimum: "0.0#" gives at least 1 and at
    // most 2 digits.
    this.minFractionDigits = fraction.replace("#", "").length();
  }

  /**
   * The default format of the given unit type.
   */
  public static NumberUnitFormatter getFormat(UnitType unitType) {
    return new NumberUnitFormatter(unitType, DEFAULT_PATTERN, false);
  }

  public static NumberUnitFormatter getDecimalBytesFormat() {
    return getDecimalBytesFormat(DEFAULT_PATTERN);
  }

  public static NumberUnitFormatter getDecimalBytesFormat(String pattern) {
    return new NumberUnitFormatter(UnitType.DECIMAL_BYTES, pattern, false);
  }

  public static NumberUnitFormatter getDecimalBytesShortFormat() {
    return getDecimalBytesShortFormat(SHORT_PATTERN);
  }

  public static NumberUnitFormatter getDecimalBytesShortFormat(String pattern) {
    return new NumberUnitFormatter(UnitType.DECIMAL_BYTES, pattern, false);
  }

  public static NumberUnitFormatter getDecimalBytesJoinedShortFormat() {
    return getDecimalBytesJoinedShortFormat(SHORT_PATTERN);
  }

  public static NumberUnitFormatter getDecimalBytesJoinedShortFormat(String pattern) {
    return new NumberUnitFormatter(UnitType.DECIMAL_BYTES, pattern, true);
  }

  public static NumberUnitFormatter getBinaryBytesFormat() {
    return new NumberUnitFormatter(UnitType.BINARY_BYTES, DEFAULT_PATTERN, false);
  }

  public static NumberUnitFormatter getNumberFormat() {
    return new NumberUnitFormatter(UnitType.NUMBER, DEFAULT_PATTERN, false);
  }

  public static NumberUnitFormatter getNumberJoinedFormat() {
    return getNumberJoinedFormat(DEFAULT_PATTERN);
  }

  public static NumberUnitFormatter getNumberJoinedFormat(String pattern) {
    return new NumberUnitFormatter(UnitType.NUMBER, pattern, true);
  }

  /**
   * The value picks its own unit: 1,550,000 in decimal bytes becomes "1.55" with that unit.
   */
  public FormatEntity createEntity(double value) {
    return createEntity(value, value);
  }

  /**
   * Formats the value in the unit that suits {@code scaleValue}, e.g. every tick of a chart axis
   * in the unit of the axis maximum.
   */
  public FormatEntity createEntity(double value, double scaleValue) {
    NumberSystem numberSystem =
        unitType == UnitType.BINARY_BYTES ? NumberSystem.BINARY : NumberSystem.DECIMAL;
    // The unit comes from scaleValue alone, so a small value on a large axis can show as "0.01" in
    // the axis unit.
    NumberUnit scale = NumberUnit.parse(numberSystem, scaleValue, 0);
    // Dividing by base^exponent converts into the chosen unit: with base 1024 and exponent 2,
    // 3,145,728 becomes 3.0.
    NumberUnit numberUnit = new NumberUnit(
        value / Math.pow(numberSystem.getBase(), scale.getUnit().getExponent()), scale.getUnit());
    String formattedNumber = formatNumber(numberUnit.getNumber());
    String formattedUnit;
    switch (unitType) {
      case DECIMAL_BYTES:
        formattedUnit = numberUnit.getUnit().toDecimalBytesName(false);
        break;
      case BINARY_BYTES:
        formattedUnit = numberUnit.getUnit().toBinaryBytesName(false);
        break;
      // NUMBER and any later unit type use the plain count names.
      default:
        formattedUnit = numberUnit.getUnit().toNumberName();
        break;
    }
    return new FormatEntity(numberUnit, formattedNumber, formattedUnit);
  }

  public String format(double value) {
    FormatEntity entity = createEntity(value);
    // An empty unit name means no unit is printed, so there is no trailing blank ("999", not "999
    // ").
    if (entity.getFormattedUnit().isEmpty()) {
      return entity.getFormattedNumber();
    }
    return entity.getFormattedNumber() + (joined ? "" : " ") + entity.getFormattedUnit();
  }

  /**
   * NaN and infinite numbers throw NumberFormatException from BigDecimal.valueOf.
   */
  private String formatNumber(double number) {
    // BigDecimal.valueOf goes through Double.toString, so 1.005 rounds HALF_UP to 1.01 and not to
    // the binary 1.00.
    BigDecimal rounded = BigDecimal.valueOf(number).setScale(maxFractionDigits,
        RoundingMode.HALF_UP);
    // Trailing zeros can leave a negative scale: 1200 becomes 1.2E+3 with scale -2.
    rounded = rounded.stripTrailingZeros();
    // Restoring the minimum scale also brings a negative scale back up: 1.2E+3 with "0.##" prints
    // "1200", not "1.2E+3".
    if (rounded.scale() < minFractionDigits) {
      rounded = rounded.setScale(minFractionDigits);
    }
    // A zero always gets exactly the minimum scale, so "0.##" prints "0" and "0.0" prints "0.0",
    // whatever the rounding left.
    if (rounded.signum() == 0) {
      rounded = BigDecimal.ZERO.setScale(minFractionDigits);
    }
    return rounded.toPlainString();
  }
}
