/*
 * Carries out client menu actions. A menu key is matched to a client operation, and the selection
 * is filtered down to the clients that operation applies to. The operation then either builds a
 * deregister confirmation dialog or opens a client's proxy page in a new browser window. Confirmed
 * deregistrations reach listeners as a list of UUIDs through an observable that the dialog's
 * confirm callback feeds. setProcessor must supply the UUID-to-client map before any action is
 * processed, because the filtering step and both operations read it.
 */
package com.peldavik.ui.webconsole.client.ui.clients.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OperationOnListDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.clients.Client;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the menu actions on the selected clients.
 *
 */
public class ClientActionProcessor implements ActionProcessable {
  /**
   * GWT deferred binding produces these message strings from the annotated interface at the end of
   * the class.
   */
  public final static WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);

  private final Observable<String> statusPageObservable = Observable
      .createObservable();
  /**
   * The deregister dialog notifies this with the confirmed UUID list.
   */
  private final Observable<List<String>> deregisterClientObservable = Observable
      .createObservable();

  /**
   * The filtering step and both operations read this map without a null check.
   */
  private Map<String, Client> clientMap;

  public HandlerRegistration addStatusPageObserver(Observer<String> observer) {
    return statusPageObservable.registerObserver(observer);
  }

  public HandlerRegistration addDeregisterClientObserver(Observer<List<String>> observer) {
    return deregisterClientObservable.registerObserver(observer);
  }

  public void setProcessor(Map<String, Client> clientMap) {
    this.clientMap = clientMap;
  }

  @Override
  public void processAction(MenuKey key, String uuid) {
    processAction(key, Sets.newHashSet(uuid));
  }

  @Override
  public void processAction(MenuKey key, Set<String> selectedClients) {
    // Keys from other menus are ignored, and valueOf would throw for a name outside the enum,
    // hence the check. The filtered view is copied into a new set here, so the predicate runs
    // once, against the map as it is at this point.
    if (Tools.isInEnum(key.getKey(), ClientActionKeys.OperationTypeClient.class)) {
      ClientActionKeys.OperationTypeClient operation = ClientActionKeys.OperationTypeClient
          .valueOf(key.getKey());
      processOperationTypeClient(operation,
          Sets.newHashSet(filterSelection(selectedClients, operation)));
    }
  }

  private void processOperationTypeClient(ClientActionKeys.OperationTypeClient actionKeyType,
                                          Set<String> selectedStorageUuids) {
    switch (actionKeyType) {
      case DEREGISTER:
        processDeregisterClient(selectedStorageUuids);
        break;
      case GO_TO_STATUS_SERVER:
        processGoToStatusServer(selectedStorageUuids);
        break;
    }
  }

  private void processDeregisterClient(Set<String> selectedClients) {
    Set<IdNamePair> selectedClientPairs = Sets.newHashSet();
    for (String uuid : selectedClients) {
      if (clientMap.containsKey(uuid)) {
        selectedClientPairs.add(new IdNamePair(uuid, clientMap.get(uuid)
            .getService().getServiceName()));
      }
    }

    // A plural "s" is added to the title, so the default text becomes "Deregister unavailable
    // clients". Only selected UUIDs found in the map are listed, each labelled by its service
    // name.
    OperationOnListDialogBox deleteDialogBox = new OperationOnListDialogBox(
        selectedClientPairs, MESSAGES.deregisterClient() + "s",
        MESSAGES.deregisterHelpInfo(),
        MESSAGES.deregisterButtonText(), MESSAGES.cancelButtonText(),
        MESSAGES.target(), false);
    deleteDialogBox.addConfirmObserver(new Observer<List<String>>() {

      @Override
      public void update(List<String> observableValue) {
        deregisterClientObservable.notifyObservers(observableValue);
      }
    });
  }

  private void processGoToStatusServer(Set<String> selectedClientUuids) {
    if (selectedClientUuids.isEmpty()) {
      return;
    }
    // Only the first UUID the set's iterator yields is used, so with several clients selected,
    // which one opens depends on hash order.
    String endpoint = selectedClientUuids.iterator().next();
    Client client = clientMap.get(endpoint);
    if (client == null) {
      return;
    }
    String proxyPageUrl = generateTargetAddress(client.getClientUuid());
    Window.open(proxyPageUrl, "_blank", "");
  }

  private Iterable<String> filterSelection(Set<String> selectedClients,
                                           final ClientActionKeys.OperationTypeClient operationType) {
    if (operationType == null) {
      return selectedClients;
    }
    return Iterables.filter(selectedClients, new Predicate<String>() {
      @Override
      public boolean apply(String uuid) {
        Client client = clientMap.get(uuid);
        if (client == null) {
          // Drop selected clients that are not in the map.
          return false;
        }
        // DEREGISTER keeps only clients whose service can be deleted, while GO_TO_STATUS_SERVER
        // keeps every client found in the map.
        switch (operationType) {
          case DEREGISTER:
            return client.getService().canBeDeleted();
          case GO_TO_STATUS_SERVER:
            return true;
          default:
            throw new IllegalStateException("Unknown client type operation: " + operationType);
        }
      }

    });
  }


  /**
   * The URL is built relative to the GWT module base: a base of "base/" and an id of "abc" give
   * "base/proxy/abc".
   */
  private static final String generateTargetAddress(String clientProxyId) {
    return com.google.gwt.core.client.GWT.getModuleBaseURL() + "proxy/" + clientProxyId;
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("You are about to deregister the following clients. Are you sure?")
    @Description("Help information for deregister client operation")
    String deregisterHelpInfo();

    @DefaultMessage("Deregister unavailable client")
    @Description("Title for deregister dialog box")
    String deregisterClient();

    @DefaultMessage("Deregister")
    @Description("Button text")
    String deregisterButtonText();

    @DefaultMessage("Cancel")
    @Description("Button text")
    String cancelButtonText();

    @DefaultMessage("Open status page")
    @Description("Menu item")
    String openStatusPage();

    @DefaultMessage("Clients")
    @Description("Target name")
    String target();
  }
}
