/*
 * Provides the base composite for setup wizard pages. It builds a container holding a content
 * panel, which starts with the title label, and a horizontal button row below it. Subclasses add
 * widgets through addContentWidget and addButton and signal navigation by notifying
 * directionObservable, which outside code subscribes to through addDirectionObserver.
 * handleKeyEvent does nothing here and is left to subclasses.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard.pages;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Navigator;

public class SetupWizardPage extends Composite {

	public interface Resources extends ClientBundle {

		@Source("../css/SetupWizardPage.css")
		Css css();

		interface Css extends CssResource {
			String pageContainer();

			String pageContent();

			String pageTitle();

			String contentPageInputField();

			String warningMessage();

			String skipLabel();
		}
	}

	private static final Resources RES = GWT.create(Resources.class);
	/**
	 * Protected so subclasses can reuse the shared style names such as contentPageInputField and
	 * warningMessage.
	 */
	protected static final Resources.Css CSS = RES.css();

	/**
	 * Each page instance creates its own observable, so observers must be registered on every page
	 * they follow.
	 */
	protected final Observable<Navigator.Direction> directionObservable = Observable.createObservable();

	private FlowPanel pageContent;
	private HorizontalPanel buttonContainer;
	private Label titleLabel;

	static {
		CSS.ensureInjected();
	}

	public SetupWizardPage(String pageTitle) {

		FlowPanel container = new FlowPanel();
		container.addStyleName(CSS.pageContainer());
		pageContent = new FlowPanel();
		pageContent.addStyleName(CSS.pageContent());
		container.add(pageContent);
		titleLabel = new Label(pageTitle);
		titleLabel.addStyleName(CSS.pageTitle());
		titleLabel.addStyleName(APPStyle.getCss().labelSetupWizard());
		pageContent.add(titleLabel);

		buttonContainer = new HorizontalPanel();
		container.add(buttonContainer);

		// Makes the outer container the composite's root widget. Until this call, the page cannot
		// be attached or shown.
		initWidget(container);
	}

	/**
	 * Returns the registration from the observable, which the caller can keep in order to stop
	 * receiving direction notifications.
	 */
	public HandlerRegistration addDirectionObserver(Observer<Navigator.Direction> dObserver) {
		return directionObservable.registerObserver(dObserver);
	}

	/**
	 * Reacts to Enter pressed on the page; each page decides what it means there.
	 */
	public void handleKeyEvent() {
	}

	protected void addContentWidget(Widget widget) {
		pageContent.add(widget);
	}

	protected void addButton(Widget buttonWidget) {
		// Sets an inline right margin of 16 pixels on every button, spacing them in the order they
		// are added, for example Back and then Next.
		buttonWidget.getElement().getStyle().setMarginRight(16, Style.Unit.PX);
		buttonContainer.add(buttonWidget);
	}

	protected Label getTitleLabel() {
		return titleLabel;
	}
}
