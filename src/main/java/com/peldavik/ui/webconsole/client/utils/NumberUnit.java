package com.peldavik.ui.webconsole.client.utils;

/**
 * A number with a unit prefix, e.g. 1.5 with {@link Unit#GIGA} for 1.5 GB (decimal system) or
 * 1.5 GiB (binary system).
 */
public class NumberUnit {

  /**
   * Steps between the units: 1000 in the decimal system (kB, MB, ...), 1024 in the binary one
   * (KiB, MiB, ...).
   */
  public enum NumberSystem {
    DECIMAL(1000),
    BINARY(1024);

    private final int base;

    NumberSystem(int base) {
      this.base = base;
    }

    public int getBase() {
      return base;
    }
  }

  /**
   * Unit prefixes by exponent of the system's base; NONE stands for the plain number (bytes).
   */
  public enum Unit {
    NONE("", "", "", ""),
    KILO("k", "Ki", "kilo", "kibi"),
    MEGA("M", "Mi", "mega", "mebi"),
    GIGA("G", "Gi", "giga", "gibi"),
    TERA("T", "Ti", "tera", "tebi"),
    PETA("P", "Pi", "peta", "pebi"),
    EXA("E", "Ei", "exa", "exbi");

    private final String decimalPrefix;
    private final String binaryPrefix;
    private final String decimalLongPrefix;
    private final String binaryLongPrefix;

    Unit(String decimalPrefix, String binaryPrefix, String decimalLongPrefix,
        String binaryLongPrefix) {
      this.decimalPrefix = decimalPrefix;
      this.binaryPrefix = binaryPrefix;
      this.decimalLongPrefix = decimalLongPrefix;
      this.binaryLongPrefix = binaryLongPrefix;
    }

    /**
     * The exponent of the system's base this unit stands for, e.g. 3 for GIGA.
     */
    public int getExponent() {
      // Depends on declaration order: NONE must stay first, and the units must stay in ascending
      // order.
      return ordinal();
    }

    /**
     * E.g. "GB", or "gigabytes" for the long name; "B" or "bytes" for NONE.
     */
    public String toDecimalBytesName(boolean longName) {
      return longName ? decimalLongPrefix + "bytes" : decimalPrefix + "B";
    }

    /**
     * E.g. "GiB", or "gibibytes" for the long name; "B" or "bytes" for NONE.
     */
    public String toBinaryBytesName(boolean longName) {
      return longName ? binaryLongPrefix + "bytes" : binaryPrefix + "B";
    }

    /**
     * The prefix alone as used after plain numbers, e.g. "k" for 1.5k; empty for NONE.
     */
    public String toNumberName() {
      // This is the decimal prefix, also when the number comes from the binary system.
      return decimalPrefix;
    }
  }

  private final double number;
  private final Unit unit;

  public NumberUnit(double number, Unit unit) {
    this.number = number;
    this.unit = unit;
  }

  /**
   * Expresses the value in the largest unit of the system that keeps the number's magnitude at
   * least 1, but in no smaller unit than the one of {@code minExponent}. E.g. 1,500,000 in the
   * decimal system gives 1.5 MEGA, 1536 in the binary system gives 1.5 KILO, 999 gives 999 NONE.
   */
  public static NumberUnit parse(NumberSystem numberSystem, double value, int minExponent) {
    Unit[] units = Unit.values();
    int exponent = 0;
    double number = value;
    // The loop stops at EXA, so larger values keep a number at or above the base there.
    // minExponent forces division even below the base, e.g. 500 with minExponent 1 in decimal
    // gives 0.5 KILO. Negative values are judged by their magnitude.
    while (exponent < units.length - 1
        && (exponent < minExponent || Math.abs(number) >= numberSystem.getBase())) {
      number /= numberSystem.getBase();
      exponent++;
    }
    return new NumberUnit(number, units[exponent]);
  }

  public double getNumber() {
    return number;
  }

  public Unit getUnit() {
    return unit;
  }

  /**
   * The value in bytes with decimal units, e.g. 1.5 GIGA gives 1,500,000,000.
   *
   * @throws IllegalArgumentException if the value doesn't fit in a long
   */
  public long toBytesInDecimalSystem() {
    return toBytes(NumberSystem.DECIMAL);
  }

  /**
   * The value in bytes with binary units, e.g. 1.5 KILO gives 1536.
   *
   * @throws IllegalArgumentException if the value doesn't fit in a long
   */
  public long toBytesInBinarySystem() {
    return toBytes(NumberSystem.BINARY);
  }

  private long toBytes(NumberSystem numberSystem) {
    // E.g. 1.5 KILO in binary is 1.5 * 1024 = 1536, and 1.5 GIGA in decimal is 1.5 * 1000^3 =
    // 1,500,000,000.
    double bytes = number * Math.pow(numberSystem.getBase(), unit.getExponent());
    // Long.MAX_VALUE becomes 2^63 as a double, so every value that passes this check rounds to a
    // long without clamping.
    if (Math.abs(bytes) >= Long.MAX_VALUE) {
      throw new IllegalArgumentException("Too large for a byte count: " + number + " " + unit);
    }
    return Math.round(bytes);
  }
}
