/*
 * Exercises the preset formats of NumberUnitFormatter and NumberUnit itself: picking the largest
 * unit a value fits, decimal against binary steps, fraction digits set by a pattern, joined forms
 * without a blank, splitting a result into number and unit, and converting back to bytes.
 */
package com.peldavik.ui.webconsole.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.ui.webconsole.client.utils.NumberUnit.NumberSystem;
import com.peldavik.ui.webconsole.client.utils.NumberUnit.Unit;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter.FormatEntity;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter.UnitType;

import org.junit.jupiter.api.Test;

class NumberUnitFormatterTest {

  @Test
  void formatsBytesInTheLargestFittingUnit() {
    // 1,549,999,999 B is 1.549999999 GB, shown rounded to two fraction digits.
    assertEquals("1.55 GB", NumberUnitFormatter.getDecimalBytesFormat().format(1_549_999_999L));
    assertEquals("999 B", NumberUnitFormatter.getDecimalBytesFormat().format(999));
    // Decimal units step at 1000, so 999 stays in bytes while 1000 becomes 1 kB; the binary format
    // steps at 1024, and 1536 / 1024 = 1.5.
    assertEquals("1 kB", NumberUnitFormatter.getDecimalBytesFormat().format(1000));
    assertEquals("1.5 KiB", NumberUnitFormatter.getBinaryBytesFormat().format(1536));
    assertEquals("-1.5 kB", NumberUnitFormatter.getDecimalBytesFormat().format(-1500));
    assertEquals("1.5 MB",
        NumberUnitFormatter.getFormat(UnitType.DECIMAL_BYTES).format(1_500_000));
  }

  @Test
  void patternsSetFractionDigitsAndJoinedFormatsDropTheBlank() {
    assertEquals("1.6MB", NumberUnitFormatter.getDecimalBytesJoinedShortFormat().format(1_560_000));
    assertEquals("2.0 MB", NumberUnitFormatter.getDecimalBytesFormat("0.0").format(2_000_000));
    // The pattern "#" keeps no fraction digits, so 2.5 MB shows as 3.
    assertEquals("3 MB", NumberUnitFormatter.getDecimalBytesFormat("#").format(2_500_000));
    assertEquals("1.5k", NumberUnitFormatter.getNumberJoinedFormat().format(1500));
    assertEquals("999", NumberUnitFormatter.getNumberJoinedFormat().format(999));
    assertEquals("0", NumberUnitFormatter.getNumberFormat().format(0));
  }

  @Test
  void entitySplitsNumberAndUnitAndMayTakeTheUnitOfAScale() {
    FormatEntity entity = NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(2_340_000);
    assertEquals("2.3", entity.getFormattedNumber());
    assertEquals("MB", entity.getFormattedUnit());
    assertEquals(Unit.MEGA, entity.getNumberUnit().getUnit());

    FormatEntity tick =
        NumberUnitFormatter.getDecimalBytesShortFormat("0.#").createEntity(500_000_000, 3_000_000_000L);
    assertEquals("0.5", tick.getFormattedNumber());
    assertEquals("GB", tick.getFormattedUnit());
  }

  @Test
  void numberUnitConvertsBackToBytes() {
    // 1.5 × 1024³ = 1,610,612,736, while 1.5 × 1000³ = 1,500,000,000.
    assertEquals(1_610_612_736L, new NumberUnit(1.5, Unit.GIGA).toBytesInBinarySystem());
    assertEquals(1_500_000_000L, new NumberUnit(1.5, Unit.GIGA).toBytesInDecimalSystem());
    NumberUnit parsed = NumberUnit.parse(NumberSystem.DECIMAL, 1_230_000_000_000L, 0);
    assertEquals(Unit.TERA, parsed.getUnit());
    assertEquals(1.23, parsed.getNumber(), 1e-9);
    // With 1 as the third argument even 5 bytes come out in KILO, where 0 let the larger value
    // settle on TERA.
    assertEquals(Unit.KILO, NumberUnit.parse(NumberSystem.DECIMAL, 5, 1).getUnit());
    // 10,000 × 10¹⁸ = 10²² bytes does not fit a long, whose maximum is about 9.22 × 10¹⁸.
    assertThrows(IllegalArgumentException.class,
        () -> new NumberUnit(10_000, Unit.EXA).toBytesInDecimalSystem());
  }
}
