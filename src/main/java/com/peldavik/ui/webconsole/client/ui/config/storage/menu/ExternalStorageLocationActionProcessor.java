/*
 * Turns menu actions on external storage locations into dialogs and passes the dialog results on
 * to registered observers. processAction ignores keys that are not OperationTypeExternalStorage
 * names. For the others it filters the selected ids against the location map, and for DELETE also
 * against the file usage map. It then opens an add, edit or delete dialog for the ids that remain.
 * setProcessor and setUsage must supply the maps before any action is processed, because the
 * filter and the dialogs read them at that time. Saved or new locations reach update observers,
 * and ids to delete reach delete observers.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.config.storage.dialog.EditExternalStorageLocationDialogBox;
import com.peldavik.ui.webconsole.client.ui.config.storage.menu.ExternalStorageLocationActionKeys.OperationTypeExternalStorage;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DeleteOperationDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processor distributing operations on external storage location
 */
public class ExternalStorageLocationActionProcessor implements ActionProcessable {

  /**
   * An implementation generated by GWT from the default messages declared in WidgetMessages.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Receives each location saved by an add or edit dialog.
   */
  private final Observable<ExternalStorageLocation> updateConfigObservable = Observable
      .createObservable();

  /**
   * Receives the list of ids confirmed in a delete dialog.
   */
  private final Observable<List<String>> deleteConfigObservable = Observable
      .createObservable();

  private Map<String, ExternalStorageLocation> locationMap;
  private Map<String, EntityUsage> usageMap;
  private UserPrivileges userPrivileges;

  public ExternalStorageLocationActionProcessor(UserPrivileges userPrivileges){
    this.userPrivileges = userPrivileges;
  }

  public HandlerRegistration addUpdateConfigObserver(
      Observer<ExternalStorageLocation> observer) {
    return updateConfigObservable.registerObserver(observer);
  }

  public HandlerRegistration addDeleteConfigObserver(Observer<List<String>> observer) {
    return deleteConfigObservable.registerObserver(observer);
  }

  @Override
  public void processAction(MenuKey key, String selectedItem) {
    // Wraps the single item as a one-element set so both menu entry points share the same
    // filtering path.
    Set<String> selectedItems = Sets.newHashSet(selectedItem);
    processAction(key, selectedItems);
  }

  @Override
  public void processAction(MenuKey key, Set<String> selectedItems) {
    // This check has to come before valueOf, which would throw IllegalArgumentException for a key
    // from another menu; such keys are silently skipped here.
    if (Tools.isInEnum(key.getKey(), ExternalStorageLocationActionKeys.OperationTypeExternalStorage.class)) {
      OperationTypeExternalStorage operation = OperationTypeExternalStorage
          .valueOf(key.getKey());
      Set<String> filteredInfoIds = new HashSet<>();
      // Iterables.filter returns a lazy view, so the predicate runs once per item during this copy
      // and reads the maps as they are at this moment.
      filterSelection(selectedItems, operation).iterator()
          .forEachRemaining(filteredInfoIds::add);
      processOperationTypeExternalStorageConfig(operation, filteredInfoIds);
    }
  }

  /**
   * Sets the target locations on which the operations will be performed
   * 
   * @param externalStorageLocations external storage locations keyed by identifier
   */
  public void setProcessor(Map<String, ExternalStorageLocation> externalStorageLocations) {
    locationMap = externalStorageLocations;
  }

  /**
   * Usage information for the entrie external storage locations
   * @param usageMap usage information keyed by entity identifier
   */
  public void setUsage(Map<String, EntityUsage> usageMap) {
    this.usageMap = usageMap;
  }

  private void processOperationTypeExternalStorageConfig(
      final OperationTypeExternalStorage operation,
      final Set<String> identifiers) {
    switch (operation) {
      // Creating new locations ignores the selection, so the dialog gets a null location.
      case NEW_EXTERNAL_STORAGE:
      case NEW_PELDAVIK_CLUSTER:
        EditExternalStorageLocationDialogBox addStorage = new EditExternalStorageLocationDialogBox(
            operation, null);
        addStorage.addUpdateConfigObserver(new Observer<ExternalStorageLocation>() {
          @Override
          public void update(ExternalStorageLocation newConfig) {
            updateConfigObservable.notifyObservers(newConfig);
          }
        });
        break;
      case EDIT:
        // Edits only one location, taken from the filtered set; with several ids, which one is
        // chosen depends on HashSet order. If filtering left no id, next() throws
        // NoSuchElementException.
        String location = identifiers.iterator().next();
        EditExternalStorageLocationDialogBox editLocation = new EditExternalStorageLocationDialogBox(
            operation, locationMap.get(location));
        editLocation.addUpdateConfigObserver(new Observer<ExternalStorageLocation>() {
          @Override
          public void update(ExternalStorageLocation newConfig) {
            updateConfigObservable.notifyObservers(newConfig);
          }
        });
        break;
      case DELETE:
        Set<IdNamePair> pairs = new HashSet<>();
        // Ids are paired with their location name for display; ids not in locationMap are skipped.
        for (String key : identifiers) {
          if (locationMap.containsKey(key)) {
            pairs.add(new IdNamePair(key, locationMap.get(key).getName()));
          }
        }
        DeleteOperationDialogBox deleteOption = new DeleteOperationDialogBox(pairs,
            MESSAGES.delete(), MESSAGES.deleteHelpInfo(), MESSAGES.target());
        deleteOption.addDeleteObserver(new Observer<List<String>>() {
          @Override
          public void update(List<String> object) {
            deleteConfigObservable.notifyObservers(object);
          }
        });
        break;
      // No current constant reaches this case; a constant added to the enum without a case here
      // fails loudly.
      default:
        throw new IllegalStateException(
            "Unknown operation type for external storage location configuration: " + operation);
    }
  }

  private Iterable<String> filterSelection(Set<String> selectedItems,
      final OperationTypeExternalStorage operation) {
    // processAction always passes a constant from valueOf, so this path is only taken by other
    // callers passing null.
    if (operation == null) {
      return selectedItems;
    } else {
      return Iterables.filter(selectedItems, new Predicate<String>() {
        @Override
        public boolean apply(String input) {
          // Ids unknown to locationMap are dropped for every operation. This does not block
          // adding, because the add cases do not use the ids.
          if (locationMap.get(input) == null) {
            return false;
          }

          switch (operation) {
            case NEW_EXTERNAL_STORAGE:
            case NEW_PELDAVIK_CLUSTER:
            case EDIT:
              return true;
            // usageMap must have been set before a DELETE action, since it is read directly here.
            case DELETE:
              // Allow deletion only if no files are accounted to the location
              return usageMap.get(input) == null || usageMap.get(input)
                  .getUsage(AccountingResource.Type.FILE_COUNT) == 0;
            default:
              throw new IllegalStateException(
                  "Unknown operation type for external storage location configuration: " +
                      operation);
          }
        }
      });
    }
  }

  /**
   * GWT generates the implementation, using each DefaultMessage text unless a translation
   * overrides it.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("location")
    @Description("Label for menu item")
    String location();

    @DefaultMessage("Add External Storage for push / pull tasks")
    @Description("Label for menu item")
    String addExternalStorage();

    @DefaultMessage("Add Peldavik Cluster")
    @Description("Label for menu item")
    String addPeldavikClusterl();

    @DefaultMessage("Edit")
    @Description("Label for menu item")
    String edit();

    @DefaultMessage("Delete")
    @Description("Label for menu item")
    String delete();

    @DefaultMessage("Do you want to delete the following locations?")
    @Description("Help information for delete location operation")
    String deleteHelpInfo();

    @DefaultMessage("locations")
    @Description("Help information for delete location operation")
    String target();
  }
}
