/*
 * Renders /rpc_client_sockets by appending one connection-info table per RPC client, in the order
 * the clients were given to the constructor or added later through addClient.
 */
package com.peldavik.statusserver;

import com.google.common.collect.Lists;
import com.peldavik.foundation.pbrpc.client.RpcClient;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

public class ClientSocketsPage extends StatusPage
{
    private final List clients;

    public ClientSocketsPage(RpcClient... clients)
    {
        // Copies the varargs array into a growable list so addClient can append; calling the
        // constructor with no clients leaves it empty.
        this.clients = Lists.newArrayList(clients);
    }

    public void addClient(RpcClient rpcClient)
    {
        this.clients.add(rpcClient);
    }

    @Override
    public void render(String urlPrefix, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, "RPC Client Sockets");
        // With no clients the page holds only the header and footer; entries are cast back to
        // RpcClient because the list is untyped.
        for (Object o : clients) {
            RpcClient rpcClient = (RpcClient) o;
            builder.append(HtmlTable.formatMap(rpcClient.getConnectionInfo(), true));
        }
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(httpServletResponse, builder.toString());
    }

    @Override
    public String getTitle()
    {
        return "RPC Client Sockets";
    }

    @Override
    public String getPath()
    {
        return "/rpc_client_sockets";
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }
}
