/*
 * Builds the singleton header bar, which shows a module title on the left and a license banner on
 * the right in a one-row table. setLicense rebuilds the banner text from the license and may
 * append a link. Once the new HTML is in the page, it wires that link to publish a license
 * navigation target on goToTargetObservable. createHeaderPanel creates the title label and the
 * license HTML widget during construction, so both setters depend on the constructor having run.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * View implementation for ModuleHeaderView interface.
 */
@Singleton
public class ModuleHeaderViewImpl extends Composite implements ModuleHeaderView {

  public interface Resources extends ClientBundle {

    public interface Css extends CssResource {

      String licenseLabel();

      String headerPanel();

      String moduleTitleLabel();

      String systemStateWidgetContainer();

      String messages();

      String licenseExpired();

      String labelGrid();
    }

    @Source("css/ModuleHeaderViewImpl.css")
    Css css();
  }

  /**
   * Localized strings resolved through GWT.create; the default annotations supply the text when no
   * translation overrides it.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("")
    @Description("Message for not licensed system")
    String notLicensed();

    @DefaultMessage("Learn more")
    @Description("Message for not licensed system")
    String learnMore();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  /**
   * The element id is shared by the markup written in setLicense and the deferred lookup that
   * attaches the click handler, so both must use this same value.
   */
  private static final String ID_FOR_LINK_TO_LICENSE_PAGE = "licenseInfoToConfigLink";

  private final Observable<GoToTargetObserver.Target> goToTargetObservable =
      Observable.createObservable();
  private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
  private final Observable<SilenceAlertRequest> silenceAlertObservable =
      Observable.createObservable();

  private Label moduleTitleLabel;
  private HTML licenseInfoHtml;
  private UserPrivileges userPrivileges;

  @Inject
  public ModuleHeaderViewImpl(EventBus eventbus, VolumeResolver volumeResolver,
      TenantResolver tenantResolver, UserPrivileges userPrivileges) {
    super();
    // Kept for setLicense, which checks the license category and feature access on every call.
    this.userPrivileges = userPrivileges;
    FlowPanel contentPanel = new FlowPanel();
    // createHeaderPanel also assigns moduleTitleLabel and licenseInfoHtml, so it must run before
    // either setter is used.
    FlowPanel headerPanel = createHeaderPanel();
    headerPanel.addStyleName(CSS.headerPanel());
    contentPanel.add(headerPanel);
    initWidget(contentPanel);
  }

  @Override
  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
    return menuOpenObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addSilenceAlertObserver(Observer<SilenceAlertRequest> observer) {
    return silenceAlertObservable.registerObserver(observer);
  }

  @Override
  public void setLicense(License license) {
    SafeHtmlBuilder licenseInfoBuilder = new SafeHtmlBuilder();
    // At most one branch runs. A null license gets the not-licensed message; otherwise a warning
    // message takes precedence over an info message. If both are null or empty, the previous
    // tooltip and style stay and the text becomes empty or holds only the link.
    if (license == null) {
      licenseInfoHtml.setTitle(MESSAGES.notLicensed());
      licenseInfoHtml.setStyleName(CSS.licenseExpired(), false);
      licenseInfoBuilder.appendEscaped(MESSAGES.notLicensed());
    } else if (!Strings.isNullOrEmpty(license.getLicenseWarningMessage())) {
      licenseInfoHtml.setTitle(license.getLicenseWarningMessage());
      // The boolean adds the expired style for a warning and removes it in the other two branches,
      // so a banner that switches from a warning to an info message loses that style.
      licenseInfoHtml.setStyleName(CSS.licenseExpired(), true);
      licenseInfoBuilder.appendEscaped(license.getLicenseWarningMessage().trim());
    } else if (!Strings.isNullOrEmpty(license.getLicenseInfoMessage())) {
      licenseInfoHtml.setTitle(license.getLicenseInfoMessage());
      licenseInfoHtml.setStyleName(CSS.licenseExpired(), false);
      licenseInfoBuilder.appendEscaped(license.getLicenseInfoMessage().trim());
    }

    // The link is appended only for an implicit evaluation license and only when
    // hasAccessToFeature accepts full or read-only access to the license feature; other users see
    // the text alone.
    if (userPrivileges.getLicenseCategory() == License.LicenseCategory.IMPLICIT_EVALUATION
        && userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LICENSE,
            UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
      licenseInfoBuilder.appendHtmlConstant("&nbsp");
      licenseInfoBuilder
          .appendHtmlConstant("<a id=" + ID_FOR_LINK_TO_LICENSE_PAGE + " style=\""
              + "background-color: white;" + " padding-left:3px;" + " padding-right:3px;"
              + " border-radius:4px;" + " white-space: pre;"
              + "\">" + MESSAGES.learnMore() + "</a>");
    }

    // Replacing the HTML discards any link element from an earlier call, which is why the click
    // handler is wired again after every update.
    licenseInfoHtml.setHTML(licenseInfoBuilder.toSafeHtml());
    // In super dev mode the link markup is still written, but no click handler is attached to it.
    if (!Tools.isSuperDevMode()) {
      // The link element only exists once the HTML is attached, so wire it up deferred.
      Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

        @Override
        public void execute() {
          Element idElement = Document.get().getElementById(ID_FOR_LINK_TO_LICENSE_PAGE);
          // The lookup finds nothing when no link was appended or the header is not in the
          // document, so the null check keeps wrap from running on a missing element.
          if (idElement != null) {
            Label labelLink = Label.wrap(idElement);
            labelLink.addStyleName(APPStyle.getCss().clickableLabel());
            labelLink.addClickHandler(new ClickHandler() {

              @Override
              public void onClick(ClickEvent event) {
                // The target carries the LICENSE type with a null payload.
                goToTargetObservable.notifyObservers(
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.LICENSE, null));
              }
            });
          }
        }
      });
    }
  }

  @Override
  public void setModuleTitleLabel(String moduleTitle) {
    moduleTitleLabel.setText(moduleTitle);
  }

  /**
   * Creates the header panel holding the module title and the license info.
   */
  private FlowPanel createHeaderPanel() {
    FlowPanel headerPanel = new FlowPanel();

    FlexTableExtended headerTable = new FlexTableExtended(0);
    // The full-width table lets the second column take whatever space is left after the fixed
    // 400px title column.
    headerTable.getElement().getStyle().setWidth(100d, Style.Unit.PCT);
    headerPanel.add(headerTable);

    moduleTitleLabel = new Label();
    moduleTitleLabel.addStyleName(CSS.moduleTitleLabel());
    moduleTitleLabel.addStyleName(APPStyle.getCss().headerAndTitle());
    headerTable.setWidget(0, 0, moduleTitleLabel);
    // Fixed width for the title column on the left.
    headerTable.getCellFormatter().getElement(0, 0).getStyle().setWidth(400d, Style.Unit.PX);
    headerTable.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);

    // A nested table in the right-hand cell holds the license banner in its first cell.
    FlexTableExtended labelTable = new FlexTableExtended(0);
    labelTable.addStyleName(CSS.labelGrid());
    headerTable.setWidget(0, 1, labelTable);

    licenseInfoHtml = new HTML();
    licenseInfoHtml.addStyleName(CSS.licenseLabel());
    licenseInfoHtml.addStyleName(APPStyle.getCss().label14_17_M());
    labelTable.setWidget(0, 0, licenseInfoHtml);

    return headerPanel;
  }
}
