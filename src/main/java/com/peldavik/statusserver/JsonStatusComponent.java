/*
 * Serves the RPC client state as JSON instead of an HTML page: it asks the channel factory manager
 * for its registry addresses and for each client's connection info, then hands the map to
 * sendJsonResponse.
 */
package com.peldavik.statusserver;

import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.rpc.ChannelFactoryManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the service's RPC clients as JSON: the registry addresses they resolve services
 * with and the connections of each client.
 */
public class JsonStatusComponent extends StatusPage {
    private final ChannelFactoryManager channelFactoryManager;

    public JsonStatusComponent(ChannelFactoryManager channelFactoryManager) {
        this.channelFactoryManager = channelFactoryManager;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        List<Map<String, String>> clients = new ArrayList<>();
        for (RpcClient client : channelFactoryManager.getChannels()) {
            clients.add(client.getConnectionInfo());
        }
        // LinkedHashMap keeps registryAddresses ahead of clients in the output; the address array
        // is wrapped as a list, and clients keep the order of getChannels.
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("registryAddresses", Arrays.asList(channelFactoryManager.getRegistryAddresses()));
        status.put("clients", clients);
        StatusPageTemplate.sendJsonResponse(response, status);
    }

    @Override
    public String getTitle() {
        return "RPC Clients (JSON)";
    }

    @Override
    public String getPath() {
        return "/rpc_clients.json";
    }

    /**
     * Reported as plain text because the body is JSON built without the HTML header and footer.
     */
    @Override
    public boolean isPlainText() {
        return true;
    }
}
