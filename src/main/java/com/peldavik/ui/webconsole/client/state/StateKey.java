package com.peldavik.ui.webconsole.client.state;

public enum StateKey {
  /**
   * The values are the keys inside URL tokens, so they must stay unique and unchanged for old
   * links to parse.
   */
  FILTER("fl"), FILTER_POLICY("flpol"), SORT("sr"), SORT_ACCOUNTING("srac"), SORT_QUOTA("srqu"), GROUP("gr"),
  // EXPANDED_ENTRIES keys are used for grouping and used in order to hold information of expanded entries.
  EXPANDED_ENTRY("ex"), EXPANDED_GROUP("exgr"), EXPANDED_GROUP_DETAILS("exgdt"), NAVIGATION("nav"), STEP("st"), NAME(
      "name"), BASE_NAME("basen"), ADDRESS("addr");

  private String value;

  private StateKey(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
