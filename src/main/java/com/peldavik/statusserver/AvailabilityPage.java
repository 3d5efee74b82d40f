/*
 * Renders the /avail status page: the availability monitor's service status map is formatted as an
 * HTML table between the shared header and footer, and the page is listed in the landing-page
 * menu.
 */
package com.peldavik.statusserver;

import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class AvailabilityPage extends StatusPage
{

    private final AvailabilityMonitor rpcClient;

    public AvailabilityPage(AvailabilityMonitor rpcClient)
    {
        this.rpcClient = rpcClient;
    }

    @Override
    public void render(String urlPrefix, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    {
        StringBuilder stringBuilder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(stringBuilder, getTitle());
        // The monitor is asked again on every render, so each request shows the status at that
        // moment rather than a stored copy.
        stringBuilder.append(HtmlTable.formatMap(rpcClient.getServiceStatus(), true));
        StatusPageTemplate.renderFooter(stringBuilder);
        StatusPageTemplate.sendHtmlOrTextResponse(httpServletResponse, stringBuilder.toString());
    }

    @Override
    public String getTitle()
    {
        return "RPC Service Availability";
    }

    @Override
    public String getPath()
    {
        return "/avail";
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

}
