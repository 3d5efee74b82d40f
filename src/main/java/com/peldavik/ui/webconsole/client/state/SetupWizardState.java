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
public class SetupWizardState extends XssuiPlace {

  public static final String STEP_WELCOME = "w";

  public SetupWizardState() {
    super();
  }

  // copy-constructor
  public SetupWizardState(SetupWizardState other) {
    super(other);
  }

  public String getStepKey() {
    // A missing step starts the wizard at the welcome step "w".
    return get(StateKey.STEP.getValue(), STEP_WELCOME);
  }

  public void setStepKey(String v) {
    setState(StateKey.STEP.getValue(), v);
  }

  /** parse existing tokens into states / copy states to tokens */
  public static class Tokenizer implements PlaceTokenizer<SetupWizardState> {
    @Override
    public SetupWizardState getPlace(String token) {
      SetupWizardState place = new SetupWizardState();
      place.parse(token);
      return place;
    }

    @Override
    public String getToken(SetupWizardState place) {
      return place.toString();
    }
  }

  @Override
  public boolean isAccessGranted(UserPrivileges privileges) {
    // Always denied, whatever the privileges.
    return false;
  }
}
