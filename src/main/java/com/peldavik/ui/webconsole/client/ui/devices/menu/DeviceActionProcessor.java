/*
 * Turns a context-menu choice on a device selection into dialogs, direct update requests or
 * navigation, and passes every result to outside code through observables instead of carrying it
 * out itself. processAction works out which operation enum the menu key belongs to, narrows the
 * selected ids with the matching filterSelection overload, and hands the narrowed set to one
 * handler per operation family. The handlers read the shared deviceMap, which setProcessor must
 * install before any action runs. Each handler wires the dialog it opens so that the dialog's
 * requests are re-published on this class's observables. For device creation the open dialog is
 * also kept, so that a later metadata-service reply can refresh it.
 */
package com.peldavik.ui.webconsole.client.ui.devices.menu;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceSetDialogBox;
import com.peldavik.ui.webconsole.client.ui.devices.EditDeviceTagDialogBox;
import com.peldavik.ui.webconsole.client.ui.devices.EjectDrivesDialogBox;
import com.peldavik.ui.webconsole.client.ui.devices.MakePeldavikDeviceDialogBox;
import com.peldavik.ui.webconsole.client.ui.devices.MountStateDialogBox;
import com.peldavik.ui.webconsole.client.ui.devices.UpdateDeviceTypeDialogBox;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDevice;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDeviceService;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDeviceStatus;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeLEDStatus;
import com.peldavik.ui.webconsole.client.ui.tasks.CreateTaskDialogBox;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys.OperationTypeTask;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.TargetType;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.devices.UnformattedDevice;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent.ContentType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceHealth;
import com.peldavik.ui.webconsole.shared.devices.DeviceHealth.DeviceHealthStatus;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the context menu actions and
 * displays according dialog box with user input to perform an action and
 * forwards update request over observer pattern.
 */
public class DeviceActionProcessor implements ActionProcessable {
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Device")
    @Description("Title for menu")
    String device();

    @DefaultMessage("Drain device")
    @Description("Menu text entry for drain task on device selection")
    String drainSelection();
 
    @DefaultMessage("Add device tags")
    @Description("Menu text entry")
    String addDeviceTags();

    @DefaultMessage("Remove device tags")
    @Description("Menu text entry")
    String removeDeviceTags();

    @DefaultMessage("Edit device tags")
    @Description("Menu text entry")
    String editDeviceTags();

    @DefaultMessage("Regenerate defective device")
    @Description("Menu text entry for regenerate task on device selection")
    String regenerateFaulty();

    @DefaultMessage("Change device type")
    @Description("Menu text entry")
    String setDeviceType();
    
    @DefaultMessage("Clear device health")
    @Description("Menu text entry")
    String clearDeviceHealth();

    @DefaultMessage("Show services")
    @Description("Menu item label")
    String goToServices();

    @DefaultMessage("Show data service")
    @Description("Menu item label")
    String showDataService();

    @DefaultMessage("Show metadata service")
    @Description("Menu item label")
    String showMetadataService();

    @DefaultMessage("Show registry service")
    @Description("Menu item label")
    String showDirService();

    @DefaultMessage("Mount device")
    @Description("Menu item label")
    String mountDevice();

    @DefaultMessage("Unmount device")
    @Description("Menu item label")
    String unmountDevice();
    
    @DefaultMessage("Prepare device for ejection")
    @Description("Menu item label")
    String prepareDeviceEjection();
    
    @DefaultMessage("Cleanup device")
    @Description("Menu item label")
    String cleanupDevice();
    
    @DefaultMessage("Scrub device files")
    @Description("Menu item label")
    String scrubDevice();
  }

  /**
   * Carries batches of device updates, from the dialogs and from clear-health, to observers
   * registered through addUpdateDeviceObserver; each notification is one list, which may be empty.
   */
  private final Observable<List<UpdateDeviceRequest>> updateDeviceObservable
      = Observable.createObservable();
  /**
   * Carries created task requests; each notification wraps a single request in a one-element list.
   */
  private final Observable<List<CreateTaskRequest>> createTaskObservable
      = Observable.createObservable();
  /**
   * Asks observers, with a null payload, to fetch the metadata services;
   * updateMakePeldavikDialogBox is the entry point that passes such a list into the open creation
   * dialog.
   */
  private final Observable<Void> getMetadataServicesObservable
      = Observable.createObservable();
  /**
   * Navigation requests; every target built in this class has TargetType.SERVICE.
   */
  private final Observable<Target> goToTargetObservable
      = Observable.createObservable();
  public static final WidgetMessages MESSAGES =
      GWT.create(WidgetMessages.class);

  /**
   * Device descriptors keyed by id string, replaced by setProcessor; every filter predicate and
   * handler reads it, so it must be set before the first processAction call. Ids missing from it
   * are dropped by all filters except GO_TO_SERVICES.
   */
  private Map<String, DeviceDescriptor> deviceMap;
  private DeviceRepository deviceRepository;
  /**
   * Most recently opened device-creation dialog; null until the first MAKE_DEVICE action, then
   * replaced on each later one and never cleared.
   */
  private MakePeldavikDeviceDialogBox makePeldavikDialogBox;

  /**
   * Only the repository is set here; deviceMap stays null until setProcessor is called.
   */
  public DeviceActionProcessor(DeviceRepository deviceRepository) {
    this.deviceRepository = deviceRepository;
  }
  
  /**
   * Each add*Observer method registers on one channel and returns the registration that the caller
   * removes to stop listening.
   */
  public HandlerRegistration addUpdateDeviceObserver(
      Observer<List<UpdateDeviceRequest>> requestObserver) {
    return updateDeviceObservable.registerObserver(requestObserver);
  }
  
  public HandlerRegistration addCreateTaskObserver(
      Observer<List<CreateTaskRequest>> requestObserver) {
    return createTaskObservable.registerObserver(requestObserver);
  }

  public HandlerRegistration addGetMetadataServicesObserver(
      Observer<Void> requestObserver) {
    return getMetadataServicesObservable.registerObserver(requestObserver);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<Target> requestObserver) {
    return goToTargetObservable.registerObserver(requestObserver);
  }

  /**
   * Stores the caller's map by reference, so later changes to that map are seen by subsequent
   * actions.
   */
  public void setProcessor(Map<String, DeviceDescriptor> deviceMap) {
    this.deviceMap = deviceMap;
  }

  /**
   * Forwards the service list to the latest device-creation dialog; before any MAKE_DEVICE action
   * it does nothing.
   */
  public void updateMakePeldavikDialogBox(List<ServiceDescriptor> metaDataServices) {
    if (null != makePeldavikDialogBox) {
      makePeldavikDialogBox.updatePreselectionByMetaDataServices(metaDataServices);
    }
  }

  @Override
  public void processAction(MenuKey menuKey, String selectedModel) {
    // A single selection becomes a one-element set and then follows the same path as a
    // multi-selection.
    processAction(menuKey, Sets.newHashSet(selectedModel));
  }
  
  @Override
  public void processAction(MenuKey menuKey, Set<String> selectedModels) {
    // The key is tested against each operation enum in this order and only the first match runs,
    // so a name shared by two enums goes to the earlier branch; a key found in none is ignored.
    // Each valueOf is reached only after Tools.isInEnum has accepted the key for that enum.
    if (Tools.isInEnum(menuKey.getKey(), OperationTypeTask.class)) {
      OperationTypeTask operationType = OperationTypeTask.valueOf(menuKey.getKey());
      // filterSelection returns a lazy Guava view; copying it into a HashSet runs the predicate
      // once per id at this point, so an IllegalStateException for an unknown constant surfaces
      // here.
      processOperationTypeTask(operationType,
          Sets.newHashSet(filterSelection(selectedModels, operationType)));
    } else if (Tools.isInEnum(menuKey.getKey(), OperationTypeLEDStatus.class)) {
      OperationTypeLEDStatus operationType = 
          OperationTypeLEDStatus.valueOf(menuKey.getKey());
      processOperationTypeLEDStatus(operationType,
          Sets.newHashSet(filterSelection(selectedModels, operationType)));
    } else if (Tools.isInEnum(menuKey.getKey(), OperationTypeDeviceStatus.class)) {
      OperationTypeDeviceStatus operationType =
          OperationTypeDeviceStatus.valueOf(menuKey.getKey());
      processOperationTypeDeviceStatus(operationType,
          Sets.newHashSet(filterSelection(selectedModels, operationType)));
    } else if (Tools.isInEnum(menuKey.getKey(), OperationTypeDevice.class)) {
      OperationTypeDevice operationType = OperationTypeDevice.valueOf(menuKey.getKey());
      processOperationTypeDevice(operationType,
          Sets.newHashSet(filterSelection(selectedModels, operationType)));
    } else if (Tools.isInEnum(menuKey.getKey(), OperationTypeDeviceService.class)) {
      OperationTypeDeviceService operationType =
          OperationTypeDeviceService.valueOf(menuKey.getKey());
      // For service navigation the copied set holds service uuids rather than device ids, except
      // for GO_TO_SERVICES.
      processOperationTypeDeviceService(operationType,
          Sets.newHashSet(
              filterSelection(selectedModels, operationType)));
    }
  }

  private void processOperationTypeTask(OperationTypeTask operation,
      Set<String> ids) {
    // Device creation gets its own dialog; every other task type goes through the generic task
    // dialog.
    if (Tools.convertOperationTaskTypeToTaskType(operation)
        == TaskType.MAKE_DEVICE) {
      List<UnformattedDevice> unformattedDeviceOfSelection = Lists.newArrayList();
      Set<String> metaDataHostnamesOfSelection = Sets.newHashSet();
      // Suitability is checked again here even though the filter has already applied it; ids
      // without a descriptor are skipped.
      for (String deviceId : ids) {
        DeviceDescriptor deviceModel = deviceMap.get(deviceId);
        if (null != deviceModel
            && DeviceActionEnabler.isMakeDeviceTaskSuitableDevice(deviceModel)) {
          unformattedDeviceOfSelection.add(deviceModel.getUnformattedDevice());
          // Only hosts of suitable selected devices become candidates for the new metadata device;
          // blank hostnames are left out.
          if (!Strings.isNullOrEmpty(deviceModel.getHostname())) {
            metaDataHostnamesOfSelection.add(deviceModel.getHostname());
          }
        }
      }
      // Hosts that already carry a metadata device are not offered for a new one.
      for (DeviceDescriptor deviceModel : deviceMap.values()) {
        // Scans the whole map, not only the selection. Example: selected devices on h1 and h2,
        // plus an unselected device on h2 holding metadata content, leave {h1}.
        if (null == deviceModel
            || Strings.isNullOrEmpty(deviceModel.getHostname())
            || null == deviceModel.getDeviceContentList()) {
          continue;
        }
        for (DeviceContent content: deviceModel.getDeviceContentList()) {
          if (content.getContentType() == ContentType.METADATA_DEVICE) {
            metaDataHostnamesOfSelection.remove(deviceModel.getHostname());
            // One metadata content is enough to settle a device, so the inner loop stops.
            break;
          }
        }
      }
      // The dialog is stored in the field so that updateMakePeldavikDialogBox can reach it later.
      makePeldavikDialogBox = new MakePeldavikDeviceDialogBox(
          unformattedDeviceOfSelection, metaDataHostnamesOfSelection,
          deviceRepository.getPredefinedTagSet());
      makePeldavikDialogBox.addCreateTaskObserver(new Observer<CreateTaskRequest>() {

        @Override
        public void update(CreateTaskRequest request) {
          // The dialog yields one request, which is wrapped in a list to match the payload type of
          // createTaskObservable.
          List<CreateTaskRequest> list = new ArrayList<>();
          list.add(request);
          createTaskObservable.notifyObservers(list);
        }
      });
      makePeldavikDialogBox.showCentered();
      // The metadata services are requested only after the dialog exists and is shown, so the
      // reply passed to updateMakePeldavikDialogBox finds a dialog to update.
      getMetadataServicesObservable.notifyObservers(null);
    } else {
      // The dialog receives the operation, the filtered selection and the full device map; the
      // last argument is passed as null.
      CreateTaskDialogBox dialogBox = new CreateTaskDialogBox(operation, ids,
          deviceMap, null);
      dialogBox.addCreateTaskRequestObserver(new Observer<CreateTaskRequest>() {

        @Override
        public void update(CreateTaskRequest request) {
          List<CreateTaskRequest> list = new ArrayList<>();
          list.add(request);
          createTaskObservable.notifyObservers(list);
        }
      });
      dialogBox.showCentered();
    }
  }
  
  private void processOperationTypeLEDStatus(OperationTypeLEDStatus operation,
      Set<String> ids) {
    // The operation is converted to the LED status that the dialog applies; the dialog's update
    // lists are re-published unchanged.
    DeviceSetDialogBox dialogBox = new DeviceSetDialogBox(ids,
        deviceMap, Tools.convertOperationTypeLEDStatusToLEDStatus(operation));
    dialogBox.addUpdateDeviceObserver(new Observer<List<UpdateDeviceRequest>>() {

      @Override
      public void update(List<UpdateDeviceRequest> requests) {
        updateDeviceObservable.notifyObservers(requests);
      }
    });
    dialogBox.showCentered();
  }

  private void processOperationTypeDeviceStatus(OperationTypeDeviceStatus operation,
      Set<String> ids) {
    // Same wiring as the LED handler, except that the operation is converted to the target device
    // status.
    DeviceSetDialogBox dialogBox = new DeviceSetDialogBox(ids, deviceMap,
        Tools.convertOperationTypeDeviceStatusToDeviceStatus(operation));
    dialogBox.addUpdateDeviceObserver(new Observer<List<UpdateDeviceRequest>>() {

      @Override
      public void update(List<UpdateDeviceRequest> requests) {
        updateDeviceObservable.notifyObservers(requests);
      }
    });
    dialogBox.showCentered();
  }

  private void processOperationTypeDevice(OperationTypeDevice operation,
      Set<String> ids) {
    // Clearing health needs no dialog, so its requests are published at once.
    if (operation
        == OperationTypeDevice.CLEAR_HEALTH) {
      List<UpdateDeviceRequest> requests = Lists.newArrayList();
      for (String id : ids) {
        // Each id must parse as a long, otherwise Long.valueOf throws NumberFormatException, and
        // only the health field is set, to HEALTHY. Example: ids {"7","12"} give two requests, for
        // devices 7 and 12. An empty set still notifies observers, with an empty list.
        requests.add(new UpdateDeviceRequest.Builder()
          .deviceId(Long.valueOf(id))
          .deviceHealth(new DeviceHealth.Builder()
              .healthStatus(DeviceHealthStatus.HEALTHY).build()).build());
      }
      updateDeviceObservable.notifyObservers(requests);
    } else if (operation
        == OperationTypeDevice.EDIT_TAG) {
      // The filter may have removed every selected device, so an empty result is reported to the
      // user instead of being passed to the dialog.
      if (ids.isEmpty()) {
        Window.alert("Selection is empty.");
        return;
      }
      // The ids are copied into a list and passed to the dialog together with the repository's
      // predefined tag set.
      EditDeviceTagDialogBox dialogBox = new EditDeviceTagDialogBox(
          Lists.newArrayList(ids), deviceRepository.getPredefinedTagSet(),
          this.deviceMap);
      dialogBox.addUpdateDeviceObserver(new Observer<List<UpdateDeviceRequest>>() {

        @Override
        public void update(List<UpdateDeviceRequest> requests) {
          updateDeviceObservable.notifyObservers(requests);
        }
      });
    } else if (operation
        == OperationTypeDevice.SET_TYPE) {
      // Type changes pass the selection and the whole map; the updates come back as a list and are
      // re-published.
      UpdateDeviceTypeDialogBox dialogBox = new UpdateDeviceTypeDialogBox(ids,
          this.deviceMap);
      dialogBox.addUpdateDeviceObserver(new Observer<List<UpdateDeviceRequest>>() {

        @Override
        public void update(List<UpdateDeviceRequest> requests) {
          updateDeviceObservable.notifyObservers(requests);
        }
      });
    }
    else if (operation == OperationTypeDevice.MOUNT
        || operation == OperationTypeDevice.UNMOUNT) {
      // Mount and unmount share one dialog, which receives the operation to tell them apart.
      MountStateDialogBox dialogBox = new MountStateDialogBox(ids,
          this.deviceMap, operation);
      dialogBox.addUpdateDeviceObserver(new Observer<List<UpdateDeviceRequest>>() {

        @Override
        public void update(List<UpdateDeviceRequest> requests) {
          updateDeviceObservable.notifyObservers(requests);
        }
      });
    } else if (operation == OperationTypeDevice.EJECT_DRIVE) {
      EjectDrivesDialogBox dialogBox = new EjectDrivesDialogBox(ids, this.deviceMap);
      dialogBox.addUpdateDeviceObserver(new Observer<List<UpdateDeviceRequest>>() {

        @Override
        public void update(List<UpdateDeviceRequest> requests) {
          updateDeviceObservable.notifyObservers(requests);
        }
      });
    }
  }

  private void processOperationTypeDeviceService(OperationTypeDeviceService operation,
      Set<String> ids) {
    // Here ids holds service uuids from the service filter, except for GO_TO_SERVICES, where it
    // holds device ids. Every case navigates to one element of the set, and since the set is a
    // HashSet, which element that is follows no defined order. An empty set makes
    // iterator().next() throw NoSuchElementException.
    switch (operation) {
      case GO_TO_SERVICES:
        goToTargetObservable.notifyObservers(
            new Target(TargetType.SERVICE, ids.iterator().next()));
        break;
      case GO_TO_DATA_SERVICE:
      case GO_TO_DIR_SERVICE:
      case GO_TO_METADATA_SERVICE:
        goToTargetObservable.notifyObservers(
            new Target(TargetType.SERVICE, ids.iterator().next()));
        break;
      default:
        // Reached only for a constant of the enum that has no case above.
        throw new IllegalStateException("Unknown device operation service type: "
            + operation);
    }
  }

  private Iterable<String> filterSelection(Set<String> ids,
      final OperationTypeLEDStatus operation) {
    // Devices missing from the map are rejected; FAIL, LOCATE and OFF all use the same enableLED
    // rule.
    return Iterables.filter(ids, new Predicate<String>() {

      @Override
      public boolean apply(String id) {
        DeviceDescriptor device = deviceMap.get(id);
        if (null == device) {
          return false;
        }
        switch (operation) {
          case FAIL:
          case LOCATE:
          case OFF:
            return DeviceActionEnabler.enableLED(device);
        default:
          throw new IllegalStateException("Unknown LED status operation: "
              + operation);
        }
      }
    });
  }

  private Iterable<String> filterSelection(Set<String> ids,
      final OperationTypeTask operation) {
    // A null operation leaves the selection unfiltered; processAction never passes null, because
    // valueOf never returns it.
    if (operation == null) {
      return ids;
    }
    return Iterables.filter(ids, new Predicate<String>() {

      @Override
      public boolean apply(String id) {
        DeviceDescriptor device = deviceMap.get(id);
        if (null == device) {
          return false;
        }
        switch (operation) {
          case MAKE_DEVICE:
            return DeviceActionEnabler.isMakeDeviceTaskSuitableDevice(device);
          case CLEANUP:
            return DeviceActionEnabler.isCleanupSuitableDevice(
                device.getDeviceContentList(),
                device.getStatus(), device.isUnformattedDevice());
          case DRAIN:
            return DeviceActionEnabler.isDrainSuitableDevice(
                device.getDeviceContentList(),
                device.getStatus(),
                device.isUnformattedDevice());
          case SCRUB:
            return DeviceActionEnabler.isScrubSuitableDevice(device);
          // Unlike the other content-based checks, regeneration also depends on whether the device
          // is empty.
          case REGENERATE:
            return DeviceActionEnabler.isRegenerateSuitableDevice(
                device.getDeviceContentList(), device.getStatus(),
                device.isEmpty(), device.isUnformattedDevice());
          // Placement and rebalancing accept any device that is not unformatted.
          case ENFORCE_PLACEMENT:
          case REBALANCE_DATA_DEVICES:
            return !device.isUnformattedDevice();
        // Any other task constant aborts the filter with IllegalStateException, which reaches
        // processAction when the view is copied.
        default:
          throw new IllegalStateException("Unknown task type operation: "
              + operation);
        }
      }
    });
  }

  private Iterable<String> filterSelection(Set<String> ids,
      final OperationTypeDeviceStatus operation) {
    if (operation == null) {
      return ids;
    }
    return Iterables.filter(ids, new Predicate<String>() {

      @Override
      public boolean apply(String id) {
        DeviceDescriptor device = deviceMap.get(id);
        if (null == device) {
          return false;
        }
        // Each target status has its own enabling rule in DeviceActionEnabler.
        switch (operation) {
          case DECOMMISSIONED:
            return DeviceActionEnabler.enableDecommissioned(device);
          case OFFLINE:
            return DeviceActionEnabler.enableOffline(device);
          case ONLINE:
            return DeviceActionEnabler.enableOnline(device);
        default:
          throw new IllegalStateException("Unknown device status operation: "
              + operation);
        }
      }
    });
  }

  private Iterable<String> filterSelection(Set<String> ids,
      final OperationTypeDevice operation) {
    if (operation == null) {
      return ids;
    }
    return Iterables.filter(ids, new Predicate<String>() {

      @Override
      public boolean apply(String id) {
        DeviceDescriptor device = deviceMap.get(id);
        if (null == device) {
          return false;
        }
        // Each operation handled by processOperationTypeDevice has a matching enabling rule here;
        // any other constant throws when the view is copied.
        switch (operation) {
          case CLEAR_HEALTH:
            return DeviceActionEnabler.enableClearHealth(device);
          case SET_TYPE:
            return DeviceActionEnabler.enableSetDeviceType(device);
          case UNMOUNT:
            return DeviceActionEnabler.enableUnmount(device);
          case MOUNT:
            return DeviceActionEnabler.enableMount(device);
          case EJECT_DRIVE:
            return DeviceActionEnabler.enableEjectDrive(device);
        case EDIT_TAG:
          return DeviceActionEnabler.enableEditDeviceTags(device);
        default:
          throw new IllegalStateException("Unknown device type operation: "
              + operation);
        }
      }
    });
  }

  /**
   * Maps the selected device ids to the uuids of the services holding the
   * requested device content; for GO_TO_SERVICES the selection is kept as is.
   */
  private Set<String> filterSelection(Set<String> ids,
      final OperationTypeDeviceService operation) {
    // Navigation to all services keeps the device ids unchanged, and one of them becomes the
    // target directly.
    if (operation == OperationTypeDeviceService.GO_TO_SERVICES) {
      return ids;
    }
    Set<String> serviceIds = Sets.newHashSet();
    for (String deviceId : ids) {
      DeviceDescriptor deviceModel = deviceMap.get(deviceId);
      if (null == deviceModel) {
        continue;
      }
      // Only the first content of the requested type counts for each device, so a device
      // contributes at most one uuid, devices with none contribute nothing, and shared uuids
      // collapse in the set. Example: two data devices served by the same service yield a
      // one-element set.
      for (DeviceContent content : deviceModel.getDeviceContentList()) {
        if (operation == OperationTypeDeviceService.GO_TO_DATA_SERVICE
            && content.getContentType() == ContentType.DATA_DEVICE) {
          serviceIds.add(content.getServiceUuid());
          break;
        } else if (operation == OperationTypeDeviceService.GO_TO_METADATA_SERVICE
            && content.getContentType() == ContentType.METADATA_DEVICE) {
          serviceIds.add(content.getServiceUuid());
          break;
        } else if (operation == OperationTypeDeviceService.GO_TO_DIR_SERVICE
            && content.getContentType() == ContentType.DIR_DEVICE) {
          serviceIds.add(content.getServiceUuid());
          break;
        }
      }
    }
    // The result is empty when no selected device in the map holds content of the requested type.
    return serviceIds;
  }
}
