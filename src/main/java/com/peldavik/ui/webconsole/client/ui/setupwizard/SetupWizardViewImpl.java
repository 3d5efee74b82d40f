/*
 * Builds the setup wizard's screen: a row of numbered status boxes above an area that shows one
 * page per step, with the step order set up in a SetupNavigator. Pages report direction changes to
 * the navigator, and the navigator's step changes are passed on through goToStepObservable.
 * Outside code then calls navigateToPage to swap the visible page. The class also turns page
 * events into outgoing events: license verification, the initial setup request gathered from every
 * page, cancel, and get-started credentials. Results come back in through setLicenseVerified and
 * setConfigurationStatus.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard;

import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.ui.setupwizard.pages.AgreementPage;
import com.peldavik.ui.webconsole.client.ui.setupwizard.pages.SetupDonePage;
import com.peldavik.ui.webconsole.client.ui.setupwizard.pages.SetupLicensePage;
import com.peldavik.ui.webconsole.client.ui.setupwizard.pages.SetupServiceAuthPage;
import com.peldavik.ui.webconsole.client.ui.setupwizard.pages.SetupSmtpPage;
import com.peldavik.ui.webconsole.client.ui.setupwizard.pages.SetupUserPage;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.shared.PeldavikInitialSetupRequest;
import com.peldavik.ui.webconsole.shared.SetupReport;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.util.LinkedHashSet;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementes the view of the setup wizard.
 */
@Singleton
public class SetupWizardViewImpl extends Composite implements SetupWizardView {

    /**
     * GWT.create resolves these interfaces by deferred binding. The stylesheet is injected once,
     * in the static block, so its class names are active before any instance adds them to widgets.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        CSS.ensureInjected();
    }

    /**
     * Each observable carries one kind of outgoing event to listeners registered through the
     * matching add...Observer method. Each add method returns a HandlerRegistration.
     */
    private final Observable<SetupNavigator.Step> goToStepObservable = Observable.createObservable();
    private final Observable<PeldavikInitialSetupRequest> requestInitialSetupObservable = Observable.createObservable();
    private final Observable<String> verifyLicenseObservable = Observable.createObservable();
    private final Observable<UserParameter> getStartedObservable = Observable.createObservable();
    private final Observable<Void> cancelObservable = Observable.createObservable();

    /** The container. */
    private FlowPanel container;
    private FlowPanel pageContainer;

    private AgreementPage agreementPage;
    private SetupUserPage userPage;
    private SetupServiceAuthPage serviceAuthPage;
    private SetupLicensePage licensePage;
    private SetupDonePage donePage;
    private SetupSmtpPage smtpPage;

    /**
     * Holds one status box per step, keyed by step. It is filled once in the constructor and read
     * whenever indicator states change.
     */
    private Map<SetupNavigator.Step, SetupStatusBox> statusCellMap;
    private SetupNavigator setupNavigator = new SetupNavigator();

    /** Creates a new instance of this class. */
    @Inject
    public SetupWizardViewImpl(final XssuiServiceAsync xssUiService) {
        // The steps are added in this order. The status boxes below are numbered in the iteration
        // order of getSetupSteps, which returns a LinkedHashSet.
        setupNavigator.addNextStep(SetupNavigator.Step.TERMS_AND_CONDITIONS);
        setupNavigator.addNextStep(SetupNavigator.Step.USER);
        setupNavigator.addNextStep(SetupNavigator.Step.SERVICE_AUTH);
        setupNavigator.addNextStep(SetupNavigator.Step.SMTP);
        setupNavigator.addNextStep(SetupNavigator.Step.LICENSE);
        setupNavigator.addNextStep(SetupNavigator.Step.DONE);
        // Step changes inside the navigator are not acted on here. They are only passed on, and
        // the listener is expected to answer by calling navigateToPage.
        setupNavigator.addGoToStepObserver(new Observer<SetupNavigator.Step>() {
            @Override
            public void update(SetupNavigator.Step step) {
                goToStepObservable.notifyObservers(step);
            }
        });

        this.container = new FlowPanel();
        this.statusCellMap = Maps.newHashMap();
        FlowPanel status = new FlowPanel();
        status.addStyleName(CSS.statusPanel());
        this.container.add(status);
        this.pageContainer = new FlowPanel();
        this.container.add(pageContainer);

        agreementPage = new AgreementPage();
        // Every page forwards its direction requests, such as next or back, to the shared
        // navigator. The navigator decides which step follows.
        agreementPage.addDirectionObserver(new Observer<Navigator.Direction>() {
            @Override
            public void update(Navigator.Direction data) {
                setupNavigator.goToStep(data);
            }
        });
        userPage = new SetupUserPage();
        userPage.addDirectionObserver(new Observer<Navigator.Direction>() {
            @Override
            public void update(Navigator.Direction data) {
                setupNavigator.goToStep(data);
            }
        });
        serviceAuthPage = new SetupServiceAuthPage();
        serviceAuthPage.addDirectionObserver(new Observer<Navigator.Direction>() {
            @Override
            public void update(Navigator.Direction data) {
                setupNavigator.goToStep(data);
            }
        });
        smtpPage = new SetupSmtpPage();
        smtpPage.addDirectionObserver(new Observer<Navigator.Direction>() {
            @Override
            public void update(Navigator.Direction data) {
                setupNavigator.goToStep(data);
            }
        });
        licensePage = new SetupLicensePage();
        // The license page asks for verification through this view. The answer comes back
        // asynchronously through setLicenseVerified.
        licensePage.addVerifyLicenseObserver(new Observer<String>() {
            @Override
            public void update(String data) {
                verifyLicenseObservable.notifyObservers(data);
            }
        });
        licensePage.addDirectionObserver(new Observer<Navigator.Direction>() {
            @Override
            public void update(Navigator.Direction data) {
                setupNavigator.goToStep(data);
            }
        });
        donePage = new SetupDonePage();
        donePage.addDirectionObserver(new Observer<Navigator.Direction>() {
            @Override
            public void update(Navigator.Direction data) {
                setupNavigator.goToStep(data);
            }
        });
        // Save on the done page starts saveSetup, which reads the current values of the earlier
        // pages at that moment.
        donePage.addSaveObserver(new Observer<Void>() {
            @Override
            public void update(Void data) {
                saveSetup();
            }
        });
        donePage.addCancelObserver(new Observer<Void>() {
            @Override
            public void update(Void data) {
                cancelObservable.notifyObservers(null);
            }
        });
        // The credentials are read from the user page when Get Started fires, not when the user
        // page was left.
        donePage.addGetStartedObserver(new Observer<Void>() {
            @Override
            public void update(Void data) {
                getStartedObservable.notifyObservers(
                    new UserParameter.Builder()
                    .username(userPage.getUserName())
                    .password(userPage.getPassword())
                    .build()
                );
            }
        });

        // The direction tells each box which edge shape to use. For six steps, box 1 gets FIRST,
        // boxes 2 to 5 get NEXT and box 6 gets LAST. With a single step, i equals the size on the
        // first pass, so LAST replaces FIRST.
        LinkedHashSet<SetupNavigator.Step> steps = setupNavigator.getSetupSteps();
        Navigator.Direction direction = Navigator.Direction.FIRST;
        int i = 1;
        for (SetupNavigator.Step step : steps) {
            if (i > 1) {
                direction = Navigator.Direction.NEXT;
            }
            if (i == steps.size()) {
                direction = Navigator.Direction.LAST;
            }
            // The number shown in the box is the 1-based position i, turned into text.
            SetupStatusBox statusBox = new SetupStatusBox(direction, getStepTitle(step), String.valueOf(i), getStepColor(step));
            statusCellMap.put(step, statusBox);
            status.add(statusBox);
            i++;
        }

        // The preview handler sees key events from the whole document, not just this widget. Any
        // Enter key-up is therefore routed to the page of the current step.
        Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
            public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
                if  (event.getTypeInt() == Event.ONKEYUP && event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) {
                    processKeyEvent();
                }
            }
        });
        // Composite needs initWidget before the widget can be attached. Every child is added to
        // container first.
        initWidget(container);
    }

    /** {@inheritDoc} */
    @Override
    public HandlerRegistration addGoToStepObserver(Observer<SetupNavigator.Step> observer) {
        return goToStepObservable.registerObserver(observer);
    }

    /** {@inheritDoc} */
    @Override
    public HandlerRegistration addRequestInitialSetupObserver(Observer<PeldavikInitialSetupRequest> observer) {
        return this.requestInitialSetupObservable.registerObserver(observer);
    }

    /** {@inheritDoc} */
    @Override
    public HandlerRegistration addVerifyLicenseObserver(Observer<String> observer) {
        return verifyLicenseObservable.registerObserver(observer);
    }

    /** {@inheritDoc} */
    @Override
    public HandlerRegistration addGetStartedObserver(Observer<UserParameter> observer) {
        return getStartedObservable.registerObserver(observer);
    }

    /** {@inheritDoc} */
    @Override
    public HandlerRegistration addCancelObserver(Observer<Void> observer) {
        return cancelObservable.registerObserver(observer);
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {
        // Clearing the container removes both the status panel and the page area from this widget.
        this.container.clear();
    }

    /** {@inheritDoc} */
    @Override
    public void setData() {
        // Starting the data load sends the navigator back to the first step. The navigator then
        // reports that step through goToStepObservable.
        setupNavigator.goToStep(Navigator.Direction.FIRST);
    }

    /** {@inheritDoc} */
    @Override
    public void setLicenseVerified(final @Nullable LicenseVerificationResult result) {
        licensePage.setLicenseVerified(result);
    }

    /** {@inheritDoc} */
    @Override
    public void setConfigurationStatus(@Nullable Map<SetupReport.SetupStep, SetupReport> data) {
        donePage.setData(data);
        // The done page receives the report, and then the current step's box is marked PASSED.
        // This overrides the ACTIVE state that setStatusCells gave it.
        statusCellMap.get(setupNavigator.getCurrentStep()).setIndicatorState(SetupStatusBox.IndicatorState.PASSED);
    }

    /** {@inheritDoc} */
    @Override
    public void navigateToPage(SetupNavigator.Step step) {
        // A null step is ignored, so the page shown and the status boxes stay unchanged.
        if (step == null) {
            return;
        }
        pageContainer.clear();
        switch (step) {
        case TERMS_AND_CONDITIONS:
            pageContainer.add(agreementPage);
            break;
        case USER:
            pageContainer.add(userPage);
            break;
        case SERVICE_AUTH:
            pageContainer.add(serviceAuthPage);
            break;
        case SMTP:
            pageContainer.add(smtpPage);
            break;
        case LICENSE:
            pageContainer.add(licensePage);
            break;
        case DONE:
            pageContainer.add(donePage);
            break;
        default:
            break;
        }
        // The indicators follow the navigator's current step, not the step argument, so the two
        // are expected to agree.
        setStatusCells();
    }

    /**
     * Walks the steps in order. Boxes before the current step become PASSED, the current one
     * becomes ACTIVE, and later ones become INACTIVE. For example, at SMTP the first three boxes
     * are PASSED, SMTP is ACTIVE, and LICENSE and DONE are INACTIVE. If the current step is null,
     * nothing matches and every box becomes PASSED.
     */
    private void setStatusCells() {
        SetupNavigator.Step currentStep = setupNavigator.getCurrentStep();
        boolean inactive = false;
        for (SetupNavigator.Step step : setupNavigator.getSetupSteps()) {
            SetupStatusBox statusBox = statusCellMap.get(step);
            if (statusBox == null) {
                // ignore steps that are not used
                continue;
            }
            if (step == currentStep) {
                statusBox.setIndicatorState(SetupStatusBox.IndicatorState.ACTIVE);
                inactive = true;
            } else {
                if (inactive) {
                    statusBox.setIndicatorState(SetupStatusBox.IndicatorState.INACTIVE);
                } else {
                    statusBox.setIndicatorState(SetupStatusBox.IndicatorState.PASSED);
                }
            }
        }
    }

    /**
     * Hands the Enter key to the page of the current step only. Before the navigator has a current
     * step, the key does nothing.
     */
    private void processKeyEvent() {
        if (setupNavigator.getCurrentStep() == null) {
            return;
        }
        switch (setupNavigator.getCurrentStep()) {
        case TERMS_AND_CONDITIONS:
            agreementPage.handleKeyEvent();
            break;
        case USER:
            userPage.handleKeyEvent();
            break;
        case SERVICE_AUTH:
            serviceAuthPage.handleKeyEvent();
            break;
        case SMTP:
            smtpPage.handleKeyEvent();
            break;
        case LICENSE:
            licensePage.handleKeyEvent();
            break;
        case DONE:
            donePage.handleKeyEvent();
            break;
        default:
            break;
        }
    }

    /**
     * Collects the answers from the agreement, user, service authentication, SMTP and license
     * pages into one request. The request is sent to listeners of addRequestInitialSetupObserver.
     */
    private void saveSetup() {
        PeldavikInitialSetupRequest.Builder builder = new PeldavikInitialSetupRequest.Builder();
        builder.isAgreementAcepted(agreementPage.isAgreementAccepted());
        builder.versionOfTermsAndConditions(agreementPage.getVersion());
        builder.userName(userPage.getUserName());
        builder.password(userPage.getPassword());
        builder.email(userPage.getEmail());
        builder.trustedServiceNetworks(serviceAuthPage.getConfig());
        builder.smtpConfig(smtpPage.getConfig());
        builder.licenseKey(licensePage.getLicense());
        requestInitialSetupObservable.notifyObservers(builder.build());
    }

    /**
     * Gives the localized title for a step's status box. A step without a case throws during
     * construction, because every step gets a box.
     */
    private static String getStepTitle(SetupNavigator.Step step) {
        switch (step) {
        case TERMS_AND_CONDITIONS:
            return MESSAGES.termsAndConditionsStepTitle();
        case USER:
            return MESSAGES.userStepTitle();
        case SERVICE_AUTH:
            return MESSAGES.serviceAuthenticationTitle();
        case SMTP:
            return MESSAGES.smtpStepTitle();
        case LICENSE:
            return MESSAGES.licenseStepTitle();
        case DONE:
            return MESSAGES.doneStatusTitle();
        default:
            throw new IllegalStateException("Unknown setup step: " + step);
        }
    }

    /**
     * Returns the color for a step's box. The first five steps take colors from the shared style,
     * and DONE uses a literal hex value.
     */
    private static String getStepColor(SetupNavigator.Step step) {
        switch (step) {
        case TERMS_AND_CONDITIONS:
            return APPStyle.getCss().blue2();
        case USER:
            return APPStyle.getCss().blue3();
        case SERVICE_AUTH:
            return APPStyle.getCss().blue4();
        case SMTP:
            return APPStyle.getCss().blue5();
        case LICENSE:
            return APPStyle.getCss().blue6();
        case DONE:
            return "#A8DEF3";
        default:
            throw new IllegalStateException("Unknown setup step: " + step);
        }
    }

    /**
     * These are the localized strings for the status box titles and the heading. The
     * DefaultMessage texts are used when no translation is provided.
     */
    public interface WidgetMessages extends Messages {

        @Description("Status cell title")
        @DefaultMessage("Terms & Conditions")
        String termsAndConditionsStepTitle();

        @Description("Status cell title")
        @DefaultMessage("User")
        String userStepTitle();

        @Description("Status cell title")
        @DefaultMessage("Service Authentication")
        String serviceAuthenticationTitle();

        @Description("Status cell title")
        @DefaultMessage("SMTP")
        String smtpStepTitle();

        @Description("Status cell title")
        @DefaultMessage("License")
        String licenseStepTitle();

        @Description("Status cell title")
        @DefaultMessage("Done")
        String doneStatusTitle();

        @Description("Title label")
        @DefaultMessage("System Setup")
        String setupTitle();
    }

    /**
     * Resource bundle for the SetupWizardViewImpl.
     */
    public static interface Resources extends ClientBundle {

        /**
         * CssResource checks at compile time that every method in Css has a matching class
         * selector in this stylesheet.
         */
        @Source("css/SetupWizardViewImpl.css")
        Css css();

        /**
         * The logo image is scaled to a width of 120 pixels when the bundle is built.
         */
        @Source("../shareresources/images/peldavikLogo.png")
        @ImageResource.ImageOptions(width = 120)
        ImageResource logo();

        public static interface Css extends CssResource {
            String statusPanel();

            String contactTable();

            String headerLabel();
        }
    }
}
