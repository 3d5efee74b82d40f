/*
 * Abstract dashboard tile that stacks a title header, a chart area and a details area. The
 * constructor fills the two areas by calling the subclass hooks createChartWidget and
 * createDetailsWidget. Because those calls run before the subclass constructor body and its field
 * initializers, any field a subclass assigns inside a hook must not also have an initializer, or
 * the initializer would overwrite it.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import javax.annotation.Nullable;

public abstract class DashboardChartContainer extends Composite {

    /**
     * May be null; the header then shows an empty string.
     */
    protected String title;

    @Nullable
    protected ClientRepository clientRepository;

    @Nullable
    protected VolumeResolver volumeResolver;

    /**
     * @param volumeResolver may be null
     * @param clientRepository may be null
     */
    public DashboardChartContainer(String title, @Nullable VolumeResolver volumeResolver,
                                   @Nullable ClientRepository clientRepository) {
        this.title = title;
        this.volumeResolver = volumeResolver;
        this.clientRepository = clientRepository;

        FlowPanel container = new FlowPanel();
        container.addStyleName(APPStyle.getCss().dashboardElementContainer());

        FlowPanel headerContainer = new FlowPanel();
        headerContainer.addStyleName(APPStyle.getCss().dashboardElementHeaderContainer());
        container.add(headerContainer);

        Label headerLabel = new Label(title != null ? title : "");
        headerLabel.addStyleName(APPStyle.getCss().labelTableBoxHeader());
        headerLabel.addStyleName(APPStyle.getCss().rowElementLabel());
        headerContainer.add(headerLabel);

        FlowPanel chartContainer = new FlowPanel();
        chartContainer.setStyleName(APPStyle.getCss().dashboardChartContainer());
        container.add(chartContainer);
        // Receives the constructor arguments, so a hook can use the collaborators regardless of
        // the protected fields.
        Widget chartWidget = createChartWidget(volumeResolver, clientRepository);
        // When a hook returns null, its styled container stays in the layout but empty.
        if (chartWidget != null) {
            chartContainer.add(chartWidget);
        }

        FlowPanel detailsContainer = new FlowPanel();
        container.add(detailsContainer);
        Widget detailsWidget = createDetailsWidget();
        if (detailsWidget != null) {
            detailsContainer.add(detailsWidget);
        }

        // Called last, once the whole tree has been built, including the subclass widgets.
        initWidget(container);
    }

    /**
     * May return <code>null</code> if no chart widget should be rendered.
     * @param volumeResolver may be <code>null</code>
     * @param clientRepository may be <code>null</code>
     */
    @Nullable
    protected abstract Widget createChartWidget(@Nullable VolumeResolver volumeResolver,
                                       @Nullable ClientRepository clientRepository);

    /**
     * May return <code>null</code> if no details widget should be rendered. E.g. when just rendering the chart
     * widget.
     */
    @Nullable
    protected abstract Widget createDetailsWidget();
}
