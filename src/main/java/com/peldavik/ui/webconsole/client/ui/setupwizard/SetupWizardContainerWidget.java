/*
 * Builds the outer frame of the setup wizard. A content container holds a background watermark, a
 * header with the logo and title, and a panel into which wizard pages are placed. getContentsPanel
 * exposes that panel as AcceptsOneWidget, so callers can show one page at a time while the frame
 * stays the same.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.DataResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import javax.inject.Inject;

public class SetupWizardContainerWidget extends Composite {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    private SimplePanel contentWidget;

    @Inject
    public SetupWizardContainerWidget() {
        FlowPanel mainContainer = new FlowPanel();
        // Uses the application-wide container style from APPStyle, while the inner pieces use this
        // widget's own bundle.
        mainContainer.setStyleName(APPStyle.getCss().container());

        FlowPanel container = new FlowPanel();
        container.addStyleName(CSS.contentContainer());
        mainContainer.add(container);

        Image watermark = new Image();
        // The SVG is bundled as a DataResource, so the Image is given its safe URI rather than an
        // ImageResource.
        watermark.setUrl(RES.contentBackgroundSvg().getSafeUri());
        watermark.addStyleName(CSS.watermark());
        // Added before the header and the content panel, so it comes first among the container's
        // children.
        container.add(watermark);

        HorizontalPanel header = new HorizontalPanel();
        header.addStyleName(CSS.headerPanel());
        container.add(header);

        Image logo = new Image(RES.logo());
        logo.addStyleName(CSS.logo());
        header.add(logo);

        Label headerTitle = new Label(MESSAGES.header());
        headerTitle.addStyleName(CSS.headerLabel());
        header.add(headerTitle);

        // Kept as a field so that getContentsPanel hands out the same panel on every call.
        contentWidget = new SimplePanel();
        contentWidget.setStyleName(CSS.contentWidget());
        container.add(contentWidget);

        initWidget(mainContainer);
    }

    public AcceptsOneWidget getContentsPanel() {
        // A SimplePanel holds a single child, so setting a new widget replaces the previous page.
        return contentWidget;
    }

    /**
     * Holds only the header title text; GWT uses the default when no translation exists.
     */
    public interface WidgetMessages extends com.google.gwt.i18n.client.Messages {
        @DefaultMessage("System Setup")
        String header();
    }

    public interface Resources extends ClientBundle {

        @Source("css/SetupWizardContainerWidget.css")
        Css css();

        @Source("../shareresources/images/setupWizardBckg.svg")
        @DataResource.MimeType("image/svg+xml")
        DataResource contentBackgroundSvg();

        @Source("../shareresources/images/logo_landscape_white.png")
        @ImageResource.ImageOptions(width = 150)
        ImageResource logo();

        public interface Css extends CssResource {
            public String contentContainer();

            public String watermark();

            public String headerPanel();

            public String logo();

            public String headerLabel();

            public String contentWidget();
        }
    }

    static {
        // Injects this widget's stylesheet once, when the class is initialized.
        CSS.ensureInjected();
    }
}
