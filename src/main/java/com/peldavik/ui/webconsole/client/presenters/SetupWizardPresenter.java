/*
 * Drives the first-run setup wizard from view events. The constructor wires the view's observers:
 * step navigation stays in the view, while initial setup, license check, get started and cancel
 * each make one asynchronous RPC and report its result back. Get started and cancel both reload
 * the page whether their call succeeds or fails. A new place stores the wizard state and has the
 * view load its data, and start only attaches the widget.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.shared.utils.Tools;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.XssuiEventHandler;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.state.SetupWizardState;
import com.peldavik.ui.webconsole.client.ui.setupwizard.SetupNavigator;
import com.peldavik.ui.webconsole.client.ui.setupwizard.SetupWizardView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.PeldavikInitialSetupRequest;
import com.peldavik.ui.webconsole.shared.SetupReport;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.login.LoginResponse;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SetupWizardPresenter extends XssuiActivity {

    private final IsWidget widget;
    private final SetupWizardView view;
    private SetupWizardState state;
    private XssuiServiceAsync rpcService;
    private PlaceController placeController;

    @Inject
    public SetupWizardPresenter(SetupWizardView view, @SetupWizardView.SetupWizardWidget IsWidget widget,
            XssuiServiceAsync rpcService, GoToTargetObserver goToTargetObserver,
            XssuiEventHandler eventHandler, PlaceController placeController) {
        this.widget = widget;
        this.view = view;
        this.rpcService = rpcService;
        this.placeController = placeController;

        // Moving between wizard steps is handled entirely in the view; no server call is made.
        view.addGoToStepObserver(new Observer<SetupNavigator.Step>() {
            @Override
            public void update(SetupNavigator.Step value) {
                view.navigateToPage(value);
            }
        });

        view.addRequestInitialSetupObserver(
                new Observer<PeldavikInitialSetupRequest>() {
                    @Override
                    public void update(PeldavikInitialSetupRequest request) {

                        // On failure the view receives null in place of the map of per-step
                        // reports, so the view must treat null as "setup failed".
                        rpcService.requestPeldavikInitialSetup(request,
                                new AsyncCallback<Map<SetupReport.SetupStep, SetupReport>>() {
                                    @Override
                                    public void onFailure(Throwable caught) {
                                        view.setConfigurationStatus(null);
                                    }

                                    @Override
                                    public void onSuccess(Map<SetupReport.SetupStep, SetupReport> reports) {
                                        view.setConfigurationStatus(reports);
                                    }
                                });
                    }
                });

        view.addVerifyLicenseObserver(new Observer<String>() {

            @Override
            public void update(String value) {

                // The license text is sent as entered; a failed call reaches the view as a null
                // verification result.
                rpcService.verifyLicense(value,
                        new AsyncCallback<LicenseVerificationResult>() {

                            @Override
                            public void onSuccess(
                                    LicenseVerificationResult licenseVerificationResult) {
                                view.setLicenseVerified(licenseVerificationResult);
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                                view.setLicenseVerified(null);
                            }
                        });
            }
        });

        view.addGetStartedObserver(new Observer<UserParameter>() {
            @Override
            public void update(UserParameter userParameter) {
                // Whatever the outcome, the client reloads once the server has answered; the
                // LoginResponse itself is never read.
                rpcService.exitSetupWizardAndStartApplication(userParameter,
                        new AsyncCallback<LoginResponse>() {
                            @Override
                            public void onFailure(Throwable caught) {
                                Tools.reload(true);
                            }

                            @Override
                            public void onSuccess(LoginResponse result) {
                                Tools.reload(true);
                            }
                        });
            }
        });

        view.addCancelObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                // Cancelling also reloads after the server call returns, on success and on failure
                // alike.
                rpcService.exitSetupWizard(new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        Tools.reload(true);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        Tools.reload(true);
                    }
                });
            }
        });


    }

    @Override
    public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
        // Only attaches the widget; data is loaded when a place arrives through
        // onNewApplicationState.
        containerWidget.setWidget(widget);
    }

    @Override
    public void onNewApplicationState(Place place) {
        // The cast requires the incoming place to be a setup wizard place.
        state = (SetupWizardState) place;
        loadView();
    }

    private void loadView() {
        view.setData();
    }
}
