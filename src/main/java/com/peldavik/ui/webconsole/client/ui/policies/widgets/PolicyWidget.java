/*
 * Base for composites whose content comes from the subclass's createPolicyWidget, which is called
 * once from the constructor with the chosen layout, BLOCK unless one is given. The privileges are
 * stored before that call so subclasses can read them while building; constructors without
 * privileges leave the field null.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.widgets.HasDefaults;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;

/**
 * Common base class for policy widgets, which can be shown either as a block or inline.
 */

public abstract class PolicyWidget extends Composite implements RemovableScopeWidget, HasDefaults {

  public static enum PolicyWidgetStyle {
    BLOCK,
    INLINE
  }

  protected UserPrivileges userPrivileges;


  public PolicyWidget(UserPrivileges userPrivileges) {
    this(PolicyWidgetStyle.BLOCK, userPrivileges);
  }

  public PolicyWidget() {
    this(PolicyWidgetStyle.BLOCK);
  }

  public PolicyWidget(PolicyWidgetStyle style) {
    this(style, null);
  }

  public PolicyWidget(PolicyWidgetStyle style, UserPrivileges userPrivileges) {
    this.userPrivileges = userPrivileges;
    // This runs inside the super constructor, so subclass field initializers run afterwards;
    // fields assigned in createPolicyWidget must not have initializers.
    initWidget(createPolicyWidget(style));
  }

  protected abstract Widget createPolicyWidget(PolicyWidgetStyle style);

}
