package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;
import com.peldavik.ui.webconsole.client.UserPrivileges;

/**
 * State-objects are used to clearly communicate what user view their components have.
 * State includes things like e.g. filter-expressions + specified sorting / grouping criteria. States are created during
 * navigation-transitions, expected to be "final" (immutable), and should not be modified during their lifetime.
 * A transition error might happen, e.g. RPC is too slow, if during navigation away from a page or confirmation-dialog
 * a (RPC) callback modifies a state-object.
 */
public class SmtpConfigState extends XssuiPlace {

  public SmtpConfigState() {
    super();
  }

  // copy-constructor
  public SmtpConfigState(SmtpConfigState other) {
    super(other);
  }

  /** parse existing tokens into states / copy states to tokens */
  public static class Tokenizer implements PlaceTokenizer<SmtpConfigState> {
    @Override
    public SmtpConfigState getPlace(String token) {
      // The token is discarded; this page has no state parameters.
      return new SmtpConfigState();
    }

    @Override
    public String getToken(SmtpConfigState place) {
      return place.toString();
    }
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.SMTP, UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY);
  }
}
