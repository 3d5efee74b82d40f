/*
 * Turns service menu actions into notifications for whoever handles them. A menu key is matched to
 * an OperationTypeService constant, and the selected ids are filtered against the service map set
 * by setProcessor. The filtered set then drives either a direct notification (log, status page) or
 * a dialog whose result is forwarded to observers (deregister, upload dump). Each action type has
 * its own Observable, so listeners register only for the actions they handle. setProcessor has to
 * be called before any action, since filtering and deregistration read serviceMap.
 */
package com.peldavik.ui.webconsole.client.ui.services.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.services.UploadServiceDumpDialogBox;
import com.peldavik.ui.webconsole.client.ui.services.menu.ServiceActionKeys.OperationTypeService;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OperationOnListDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceActionProcessor implements ActionProcessable {
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private final Observable<String> logObservable = Observable.createObservable();
    private final Observable<String> statusPageObservable = Observable.createObservable();
    private final Observable<List<String>> deregisterServiceObservable = Observable.createObservable();
    private final Observable<IdAndValue<Integer>> uploadDumpObservable = Observable.createObservable();
    /**
     * Lookup from service id to descriptor, shared by filtering and by the deregister dialog;
     * setProcessor stores the caller's map reference.
     */
    private Map<String, ServiceDescriptor> serviceMap;

    public HandlerRegistration addLogObserver(Observer<String> ob) {
        return logObservable.registerObserver(ob);
    }

    public HandlerRegistration addStatusPageObserver(Observer<String> ob) {
        return statusPageObservable.registerObserver(ob);
    }

    public HandlerRegistration addDeregisterServiceObserver(Observer<List<String>> ob) {
        return deregisterServiceObservable.registerObserver(ob);
    }

    public HandlerRegistration addUploadDumpObserver(Observer<IdAndValue<Integer>> ob) {
        return uploadDumpObservable.registerObserver(ob);
    }

    public void setProcessor(Map<String, ServiceDescriptor> serviceMap) {
        this.serviceMap = serviceMap;
    }

    @Override
    public void processAction(MenuKey key, String selectedObject) {
        // Wraps a single id in a set so that both overloads share one path.
        processAction(key, Sets.newHashSet(selectedObject));
    }

    @Override
    public void processAction(MenuKey key, final Set<String> selection) {
        // Keys that do not name an OperationTypeService constant lead to no action at all.
        if (Tools.isInEnum(key.getKey(), OperationTypeService.class)) {
            OperationTypeService service = OperationTypeService.valueOf(key.getKey());
            // The filtered view is copied into a new set here, so the filter runs once, against
            // the service map as it is at this moment.
            processOperationTypeService(service, Sets.newHashSet(filterSelection(selection,
                    service)));
        }
    }

    private void processOperationTypeService(OperationTypeService service, Set<String> selection) {
        switch(service) {
        case GO_TO_LOG:
            // Only the first id of the filtered set is used; if filtering left nothing, next()
            // throws NoSuchElementException.
            logObservable.notifyObservers(selection.iterator().next());
            break;
        case GO_TO_STATUS_SERVER:
            statusPageObservable.notifyObservers(selection.iterator().next());
            break;
        case DEREGISTER:
            // Pairs carry the id and display name for the dialog; the containsKey check keeps the
            // name lookup from dereferencing a missing descriptor.
            Set<IdNamePair> idNamePairs = Sets.newHashSet();
            for (String serviceId : selection) {
                if (serviceMap.containsKey(serviceId)) {
                    idNamePairs.add(new IdNamePair(serviceId, serviceMap.get(serviceId)
                            .getServiceName()));
                }
            }
            // The title appends "s" to the deregisterService text, giving for example "Deregister
            // unavailable services".
            OperationOnListDialogBox deregisterDialog = new OperationOnListDialogBox(idNamePairs, MESSAGES.
                    deregisterService() + "s", MESSAGES.deregisterHelpInfo(), MESSAGES.
                    deregisterButtonText(), MESSAGES.cancelButtonText(), MESSAGES.target(), false);
            // Observers receive the list the user confirms in the dialog, not the full pair set
            // built above.
            deregisterDialog.addConfirmObserver(new Observer<List<String>>() {
                @Override
                public void update(List<String> selectedList) {
                    deregisterServiceObservable.notifyObservers(selectedList);
                }
            });
            break;
        case UPLOAD_DUMP:
            UploadServiceDumpDialogBox uploadDialog = new UploadServiceDumpDialogBox();
            // The first selected id is read when the dialog reports its value, not when it opens,
            // and is paired with that value as an IdAndValue.
            uploadDialog.addUploadDumpObserver(new Observer<Integer>() {
                @Override
                public void update(Integer duration_min) {
                    uploadDumpObservable.notifyObservers(new IdAndValue<Integer>(selection.
                            iterator().next(), duration_min));
                }
            });
            break;
        default:
            throw new IllegalStateException("Unknown service type operation: " + service);
        }
    }

    private Iterable<String> filterSelection(Set<String> selection, final OperationTypeService
            operation) {
        if (operation == null) {
            return selection;
        } else {
            // Returns a lazy view; the predicate runs during iteration and looks up each
            // descriptor at that time.
            return Iterables.filter(selection, new Predicate<String>() {
                @Override
                public boolean apply(String serviceId) {
                    ServiceDescriptor serviceDescriptor = serviceMap.get(serviceId);
                    // Ids missing from the map are dropped for every operation.
                    if (serviceDescriptor == null) {
                        return false;
                    }
                    switch (operation) {
                    // Only deletable services pass for DEREGISTER, while the other three
                    // operations accept any known service. For example, with selection {a, b}
                    // where only a can be deleted, DEREGISTER keeps {a} and GO_TO_LOG keeps both.
                    case DEREGISTER:
                        return serviceDescriptor.canBeDeleted();
                    case GO_TO_LOG:
                    case GO_TO_STATUS_SERVER:
                    case UPLOAD_DUMP:
                        return true;
                    default:
                        throw new IllegalStateException("Unknown service type operation: " +
                                operation);
                    }
                }
            });
        }
    }

    public interface WidgetMessages extends com.google.gwt.i18n.client.Messages {
        @LocalizableResource.Description("Help information for deregister service operation")
        @DefaultMessage("You are about to deregister the following services. Are you sure?")
        String deregisterHelpInfo();

        @LocalizableResource.Description("Title for deregister dialog box")
        @DefaultMessage("Deregister unavailable service")
        String deregisterService();

        @LocalizableResource.Description("Button text")
        @DefaultMessage("Deregister")
        String deregisterButtonText();
        @LocalizableResource.Description("Button text")
        @DefaultMessage("Cancel")
        String cancelButtonText();

        @DefaultMessage("Show log file")
        @LocalizableResource.Description("Menu item")
        String showLogFile();

        @DefaultMessage("Open status page")
        @LocalizableResource.Description("Menu item")
        String openStatusPage();

        @DefaultMessage("Upload service dump to Peldavik support")
        @LocalizableResource.Description("Menu item")
        String uploadServiceDump();

        @DefaultMessage("Clients")
        @LocalizableResource.Description("Target name")
        String target();
    }
}
