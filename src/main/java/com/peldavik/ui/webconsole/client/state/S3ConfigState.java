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
public class S3ConfigState extends XssuiPlace {
  public static class Tokenizer implements PlaceTokenizer<S3ConfigState> {
    @Override
    public S3ConfigState getPlace(String token) {
      // The token is ignored because this page keeps no state parameters.
      return new S3ConfigState();
    }

    @Override
    public String getToken(S3ConfigState state) {
      return state.toString();
    }
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    // The page opens with FULL or READONLY access to the S3 feature.
    return privileges.hasAccessToFeature(UserPrivileges.UiFeature.S3, UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY);
  }
}
