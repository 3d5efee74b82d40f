/*
 * Tests service descriptors against a filter string that FilterData parses from either filter-box
 * text or a URI fragment. An ID prefix restricts matches to the listed uuids. Otherwise a TYPE
 * prefix restricts them to service types spelled as the short tokens from
 * convertServiceTypeToFilterText. Otherwise the free text is searched case-insensitively in the
 * name, uuid, status endpoint and type name. With no filter at all, every service passes.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.List;

/**
 * Supports the following filters:
 * <ul>
 * <li>service uuids: "ID:&lt;uuid&gt;"</li>
 * <li>service type: "TYPE:&lt;type&gt;" {data, metadata, registry, api, s3, nfs, client, webconsole}</li>
 * </ul>
 */
public class ServiceFilter extends FilterData {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Looks for matches in service <i>uuid</i>, <i>hostname</i>, "
        + "<i>service type</i>  and <i>endpoint</i>.<br>"
        + "Use following prefixed filters to get exact matches (case insensitive):<br>"
        + "<b>ID:&ltservice uuid&gt</b><br>"
        + "<b>TYPE:&ltservice type&gt</b> '{data, metadata, registry', 'api', 's3', 'nfs', 'webconsole'}<br>")
    @Description("Dialog message")
    String filterHelpText();
  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public static enum Prefix {
    ID, TYPE
  }

  /**
   * Field initializers run after the FilterData constructor, so these read values already parsed
   * from filterText; test treats null as an absent prefix.
   */
  private List<String> serviceUuids = super.<String>getValuesByKey(Prefix.ID.name());
  private List<String> types = super.<String>getValuesByKey(Prefix.TYPE.name());

  private ServiceFilter(String filterText, FilterConstants.Format inputFormat) {
    super(filterText, inputFormat);
  }

  /**
   * The prefixes are exclusive, in priority order: when ID values exist, TYPE and free text are
   * ignored. Example: "TYPE:data" passes a STORAGE_SERVICE descriptor, because its type converts
   * to "data".
   */
  public boolean test(ServiceDescriptor serviceDescriptor) {
    if (serviceUuids != null) {
      return StringUtil.containsIgnoreCase(serviceUuids, serviceDescriptor.getServiceUuid());
    } else if (types != null) {
      // A service without a type can't match any TYPE value, and switching on a null enum would
      // throw NullPointerException.
      if (serviceDescriptor.getServiceType() == null) {
        return false;
      }
      return StringUtil.containsIgnoreCase(types,
          convertServiceTypeToFilterText(serviceDescriptor.getServiceType()));
    } else if (!Strings.isNullOrEmpty(this.getFullText())) {
      // A missing status server gives an empty endpoint, which never contains the non-empty search
      // text.
      final String statusEndpoint = serviceDescriptor.getStatusServer() == null ? ""
          : serviceDescriptor.getStatusServer().getEndpointIpPort();
      return serviceDescriptor.getServiceName().toLowerCase().contains(this.getFullText().toLowerCase())
          || serviceDescriptor.getServiceUuid().toLowerCase()
              .contains(this.getFullText().toLowerCase())
          || statusEndpoint.contains(this.getFullText().toLowerCase())
          || (serviceDescriptor.getServiceType() != null
              && serviceDescriptor.getServiceType().name().toLowerCase()
                  .contains(this.getFullText().toLowerCase()));
    }
    return true;
  }

  /**
   * The constructor is private, so these two factories are the only way to build a filter; each
   * picks the input format FilterData parses.
   */
  public static ServiceFilter parseTextFormat(String filterText) {
    return new ServiceFilter(filterText, FilterConstants.Format.FILTERBOX_TEXT);
  }

  public static ServiceFilter parseUrlFormat(String filterText) {
    return new ServiceFilter(filterText, FilterConstants.Format.URI_FRAGMENT);
  }

  /**
   * Maps each service type to the lowercase token written after TYPE:, so the TYPE branch can
   * compare against user input; a type with no case throws IllegalStateException.
   */
  public static String convertServiceTypeToFilterText(ServiceDescriptor.ServiceType serviceStatus) {
    switch (serviceStatus) {
    case API_PROXY:
      return "api";
    case CLIENT:
      return "client";
    case DIRECTORY_SERVICE:
      return "registry";
    case METADATA_SERVICE:
      return "metadata";
    case NFS_PROXY:
      return "nfs";
    case S3_PROXY:
      return "s3";
    case STORAGE_SERVICE:
      return "data";
    case WEBCONSOLE:
      return "webconsole";
    default:
      throw new IllegalStateException("Unknown service type: " + serviceStatus);
    }
  }

}
