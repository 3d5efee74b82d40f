/*
 * Publishes the management interface and JSON-RPC registry as servlet context attributes when the
 * context starts, and removes them when it is destroyed, so servlets in that context can look both
 * up under the names ApiService defines.
 */
package com.peldavik.api;

import com.peldavik.foundation.json.rpc.JsonRpcRegistry;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Hands the API service's management interface and JSON-RPC registry to the servlets of its
 * context (JsonServlet), as context attributes.
 */
class Settings implements ServletContextListener {
    private final ManagementInterface managementInterface;
    private final JsonRpcRegistry jsonRpcRegistry;

    /**
     * The service argument is not stored; only the two objects to publish are kept.
     */
    Settings(ApiService service, ManagementInterface managementInterface,
            JsonRpcRegistry jsonRpcRegistry) {
        this.managementInterface = managementInterface;
        this.jsonRpcRegistry = jsonRpcRegistry;
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        event.getServletContext().setAttribute(ApiService.mgmtInterfaceName, managementInterface);
        event.getServletContext().setAttribute(ApiService.jsonRpcHandlerName, jsonRpcRegistry);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Uses the same two names as contextInitialized, so both attributes set there are removed
        // here.
        event.getServletContext().removeAttribute(ApiService.mgmtInterfaceName);
        event.getServletContext().removeAttribute(ApiService.jsonRpcHandlerName);
    }
}
