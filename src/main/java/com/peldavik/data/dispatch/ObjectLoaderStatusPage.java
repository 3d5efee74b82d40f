/*
 * Shows the object loader's state as an HTML table. It asks flushRequests for a state map through
 * an RpcFuture, waits up to 5 seconds, and formats the map between the standard header and footer.
 * Any throwable from asking or waiting is printed inline instead of the table. The page is hidden
 * and served at /objectloader.
 */
package com.peldavik.data.dispatch;

import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

/**
 *  The admin page for the ObjectLoader
 */
public class ObjectLoaderStatusPage extends StatusPage {
    private final ObjectLoader loader;

    public ObjectLoaderStatusPage(ObjectLoader loader) {
        this.loader = loader;
    }

    @Override
    public void render(String view, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, getTitle());
        try {
            RpcFuture<Map<String, String>> future = RpcFuture.create();
            // The request is only queued and answered later, so this thread blocks in
            // getWithTimeout until the answer arrives.
            loader.flushRequests(future);
            sb.append(HtmlTable.formatMap((Map<String, String>) future.getWithTimeout(5000L), false));
        } catch (Throwable e) {
            sb.append("Caught exception from getStatus: <pre>" + e + "</pre>");
        }
        sb.append(StatusPageTemplate.getStandardFooter());
        StatusPageTemplate.sendHtmlOrTextResponse(response, sb.toString());
    }

    @Override
    public String getTitle() {
        return "Object Loader";
    }

    @Override
    public String getPath() {
        return "/objectloader";
    }

    @Override
    public boolean isHidden() {
        return true;
    }
}
