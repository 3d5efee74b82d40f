package com.peldavik.health;

/**
 * Plain holder of five long values with no behaviour.
 */
class MetricsBlockA {
  long valueOne;
  long valueTwo;
  long valueThree;
  long valueFour;
  long valueFive;
}
