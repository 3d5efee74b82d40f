package com.peldavik.common;

import java.net.InetAddress;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/** Sets up the connectors and handlers of the services' embedded Jetty servers. */
public final class ServerHelper {
  private ServerHelper() {
  }

  /** Adds plain HTTP listeners on the connector's port. */
  public static void addConnector(Server server, HttpConnector connector) {
    addListeners(server, connector, connector.getPort(), newHttpConfiguration(connector), null);
  }

  /**
   * Adds HTTPS listeners on the connector's secure port, and plain HTTP listeners on its port
   * that know the secure port, so {@link #setHandlerWithHttpsRedirect} can redirect to it.
   */
  public static void addSecureConnector(Server server, HttpConnector connector) {
    HttpConfiguration httpConfig = newHttpConfiguration(connector);
    addListeners(server, connector, connector.getPort(), httpConfig, null);

    // A copy, so the HTTPS customizer below does not reach the plain listeners.
    HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
    // Marks requests arriving over TLS as secure, so the redirect handler lets them through.
    httpsConfig.addCustomizer(new SecureRequestCustomizer());
    SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
    // sslOptions must be set here; a connector built without TLS options throws
    // NullPointerException.
    sslContextFactory.setSslContext(connector.getSslOptions().createSslContext());
    addListeners(server, connector, connector.getSecurePort(), httpsConfig, sslContextFactory);
  }

  /** Installs the handler behind a redirect of plain HTTP requests to HTTPS. */
  public static void setHandlerWithHttpsRedirect(Server server, Handler handler) {
    SecuredRedirectHandler redirectHandler = new SecuredRedirectHandler();
    redirectHandler.setHandler(handler);
    server.setHandler(redirectHandler);
  }

  /** An HTTP client for the services' outgoing requests; the caller starts it. */
  public static HttpClient createHttpClient() {
    HttpClient httpClient = new HttpClient();
    // Redirect answers reach the caller instead of being followed.
    httpClient.setFollowRedirects(false);
    return httpClient;
  }

  private static HttpConfiguration newHttpConfiguration(HttpConnector connector) {
    HttpConfiguration httpConfig = new HttpConfiguration();
    // The Server header then leaves out the Jetty version.
    httpConfig.setSendServerVersion(false);
    // Only a positive secure port is announced as the redirect target; otherwise the
    // configuration's defaults stay.
    if (connector.getSecurePort() > 0) {
      httpConfig.setSecureScheme("https");
      httpConfig.setSecurePort(connector.getSecurePort());
    }
    return httpConfig;
  }

  /** One listener per address, or one on all addresses when none are given. */
  private static void addListeners(Server server, HttpConnector connector, int port,
      HttpConfiguration httpConfig, SslContextFactory.Server sslContextFactory) {
    InetAddress[] addresses = connector.getAddresses();
    if (addresses == null || addresses.length == 0) {
      // A null host makes Jetty bind to all addresses.
      server.addConnector(newServerConnector(server, connector, port, null, httpConfig, sslContextFactory));
      return;
    }
    for (InetAddress address : addresses) {
      server.addConnector(newServerConnector(server, connector, port, address, httpConfig, sslContextFactory));
    }
  }

  private static ServerConnector newServerConnector(Server server, HttpConnector connector,
      int port, InetAddress address, HttpConfiguration httpConfig,
      SslContextFactory.Server sslContextFactory) {
    HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);
    // Only positive sizes override Jetty's default.
    if (connector.getInputBufferSize() > 0) {
      http.setInputBufferSize(connector.getInputBufferSize());
    }
    ServerConnector serverConnector = sslContextFactory == null
        ? new ServerConnector(server, http)
        : new ServerConnector(server, new SslConnectionFactory(sslContextFactory, "http/1.1"), http);
    serverConnector.setPort(port);
    if (address != null) {
      serverConnector.setHost(address.getHostAddress());
    }
    // A value of 0 is passed on; only a negative value keeps Jetty's default.
    if (connector.getIdleTimeout() >= 0) {
      serverConnector.setIdleTimeout(connector.getIdleTimeout());
    }
    if (connector.getConnectionStatistics() != null) {
      // As a bean, the statistics are told of each connection the connector opens and closes.
      serverConnector.addBean(connector.getConnectionStatistics());
    }
    return serverConnector;
  }
}
