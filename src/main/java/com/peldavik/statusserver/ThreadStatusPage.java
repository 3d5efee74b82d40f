/*
 * Renders /strace as a thread dump in short or full form, chosen by a URL suffix and remembered
 * between requests.
 */
package com.peldavik.statusserver;

import com.peldavik.util.Codec;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ThreadStatusPage extends StatusPage
{

    /**
     * Shared by all requests and threads: after any client visits /strace/full, a plain /strace
     * shows full traces to everyone until someone visits /strace/short.
     */
    private volatile boolean shortTrace = true;

    @Override
    public void render(String urlPrefix, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    {

        StringBuilder stringBuilder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(stringBuilder, getTitle());
        // Only the suffixes /short and /full change the mode; any other URI keeps the previous
        // one, and String.valueOf turns a null URI into "null".
        if (String.valueOf(httpServletRequest.getRequestURI()).endsWith( "/short")) {
            shortTrace = true;
        } else if (String.valueOf(httpServletRequest.getRequestURI()).endsWith( "/full")) {
            shortTrace = false;
        }
        stringBuilder.append("Toggle thread stack trace listing: <br>");
        // The link always offers the mode not currently shown.
        if (shortTrace)
            stringBuilder.append("<a href=\"/strace/full\">full</a><br><br>");
        else
            stringBuilder.append("<a href=\"/strace/short\">short</a><br><br>");
        Codec.appendThreadDump(stringBuilder, shortTrace);
        StatusPageTemplate.renderFooter(stringBuilder);
        StatusPageTemplate.sendHtmlOrTextResponse(httpServletResponse, stringBuilder.toString());
    }

    @Override
    public String getTitle()
    {
        return "Thread Status Page";
    }

    @Override
    public String getPath()
    {
        return "/strace";
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }
}
