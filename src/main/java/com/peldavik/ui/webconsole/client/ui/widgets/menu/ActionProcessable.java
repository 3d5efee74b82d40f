package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import java.util.Set;

/**
 * Handler that processes actions chosen in a menu, for a single item or for a
 * set of items.
 *
 */
public interface ActionProcessable {
  /**
   * Receives the chosen key with one item id. The overload below takes a set of ids for actions on
   * several items.
   */
  void processAction(MenuKey key, String itemId);

  void processAction(MenuKey key, Set<String> itemIds);
}
