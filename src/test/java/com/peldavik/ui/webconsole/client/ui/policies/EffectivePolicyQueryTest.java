/*
 * Round-trips typed text through its URL form and back: the URL form puts the free-text words
 * after a "$" behind the tid term, and parsing that form restores the typed text.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EffectivePolicyQueryTest {

  @Test
  void freeTextWordsSurviveTheWayThroughTheUrl() {
    String url = EffectivePolicyQuery.getQueryFromTypedText("tid:t1 foo bar").parseToUrl();

    assertEquals("tid:t1$foo bar", url);
    assertEquals("tid:t1 foo bar", EffectivePolicyQuery.getQueryFromUrl(url).parseToTypedText());
  }
}
