/*
 * Receives CSR menu actions, narrows the selected ids to those the action applies to, and opens
 * the matching dialog. Results from the dialog are re-published through one of three observables:
 * imported requests, approve/reject decisions, or ids to delete. Callers must supply the
 * id-to-request map with setProcessor before any action runs, because both filtering and dialog
 * setup read it. setProcessorCa controls whether approval is allowed.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CsrDialogBox;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CsrActionKeys.OperationTypeCsr;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DeleteOperationDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.DecideCsrRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsrActionProcessor implements ActionProcessable {
    /**
     * GWT.create supplies the localized implementation of the message interface below. Its strings
     * are used for the alert and the delete dialog.
     */
    public final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Each observable relays one dialog result to the observers registered through the matching
     * add method. No dialog talks to outside code directly.
     */
    private Observable<CertificateSigningRequest> importCsrObservable = Observable.createObservable();
    private final Observable<List<DecideCsrRequest>> decideCsrObservable = Observable.createObservable();
    private final Observable<List<String>> deleteCsrObservable = Observable.createObservable();

    /**
     * Requests keyed by id and set by the caller. An id that is not a key here is treated as not
     * selectable by every action.
     */
    private Map<String, CertificateSigningRequest> csrMap;

    /**
     * Defaults to false, so approval shows an alert until setProcessorCa(true) has been called.
     */
    private boolean hasCa;

    public HandlerRegistration addImportCsrObserver(Observer<CertificateSigningRequest> observer) {
        return this.importCsrObservable.registerObserver(observer);
    }

    public HandlerRegistration addDecideCsrObserver(Observer<List<DecideCsrRequest>> observer) {
        return this.decideCsrObservable.registerObserver(observer);
    }

    public HandlerRegistration addDeleteCsrObserver(Observer<List<String>> observer) {
        return this.deleteCsrObservable.registerObserver(observer);
    }

    public void setProcessor(Map<String, CertificateSigningRequest> csrMap) {
        this.csrMap = csrMap;
    }

    public void setProcessorCa(boolean hasCa) {
        this.hasCa = hasCa;
    }

    @Override
    public void processAction(MenuKey key, String id) {
        // A single id becomes a one-element set so both entry points share the same filtering.
        Set<String> ids = Sets.newHashSet(id);
        processAction(key, ids);
    }

    @Override
    public void processAction(MenuKey key, Set<String> ids) {
        // Keys from other menus are ignored here. Only names that Tools.isInEnum accepts reach
        // valueOf, which throws for a name that is not an OperationTypeCsr constant.
        if (Tools.isInEnum(key.getKey(), OperationTypeCsr.class)) {
            final OperationTypeCsr operationType = OperationTypeCsr.valueOf(key.getKey());
            // Iterables.filter returns a lazy view. Copying it into a set runs the predicate once,
            // against the map as it is now.
            Set<String> filteredIds = Sets.newHashSet(filterSelection(ids, operationType));
            this.processOperationTypeCa(operationType, filteredIds);
        }
    }

    /**
     * Each case builds its dialog from ids that have already been filtered, then forwards the
     * dialog's result to the matching observable.
     */
    private void processOperationTypeCa(OperationTypeCsr operationTypeCsr, Set<String> ids) {
        switch (operationTypeCsr) {
            case IMPORT_CSR: {
                CsrDialogBox dialog = new CsrDialogBox(operationTypeCsr, getCsrsForSelection(ids));
                dialog.addImportCsrObserver(new Observer<CertificateSigningRequest>() {
                    @Override
                    public void update(CertificateSigningRequest importCsr) {
                        importCsrObservable.notifyObservers(importCsr);
                    }
                });
            }
            break;
            case APPROVE_CSR:
            case REJECT_CSR: {
                // The CA check applies only to approval; rejection still opens its dialog. When it
                // fails, an alert is shown and no dialog is created.
                if(operationTypeCsr == OperationTypeCsr.APPROVE_CSR && !this.hasCa) {
                    Window.alert(MESSAGES.needCa());
                    return;
                }
                // Approve and reject share one dialog class and differ only by the operation type
                // passed in. Both report their result as a list of DecideCsrRequest.
                CsrDialogBox dialog = new CsrDialogBox(operationTypeCsr, getCsrsForSelection(ids));
                dialog.addDecideCsrObserver(new Observer<List<DecideCsrRequest>>() {
                    @Override
                    public void update(List<DecideCsrRequest> decideCsrRequests) {
                        decideCsrObservable.notifyObservers(decideCsrRequests);
                    }
                });
            }
            break;
            case EDIT_SUBJECT_AND_APPROVE: {
                CsrDialogBox dialog = new CsrDialogBox(operationTypeCsr, getCsrsForSelection(ids));
                dialog.addDecideCsrObserver(new Observer<List<DecideCsrRequest>>() {
                    @Override
                    public void update(List<DecideCsrRequest> decideCsrRequests) {
                        decideCsrObservable.notifyObservers(decideCsrRequests);
                    }
                });
            }
            break;
            case DELETE:
                // Each pair carries an empty name, so the delete dialog gets only the ids. The
                // containsKey check repeats the filter's lookup, so every filtered id is kept.
                Set<IdNamePair> pairs = Sets.newHashSet();
                for (String id : ids) {
                    if(csrMap.containsKey(id)) {
                        pairs.add(new IdNamePair(id, ""));
                    }
                }
                // The message strings give the dialog its title, its warning text, and the target
                // label.
                DeleteOperationDialogBox deleteDialog = new DeleteOperationDialogBox(pairs,
                                                                                               MESSAGES.titleDeleteDialog(),
                                                                                               MESSAGES.deleteHelpInfo(),
                                                                                               MESSAGES.target());
                deleteDialog.addDeleteObserver(new Observer<List<String>>() {
                    @Override
                    public void update(List<String> ids) {
                        deleteCsrObservable.notifyObservers(ids);
                    }
                });
                break;
            default:
                // Reaching this line requires a constant that no case above handles.
                throw new IllegalStateException("Unknown CSR operation type: " + operationTypeCsr);
        }
    }

    /**
     * Drops any id with no request in csrMap. Import and delete keep every known id, while the
     * three decision actions keep only PENDING requests.
     */
    private Iterable<String> filterSelection(Set<String> ids, final CsrActionKeys.OperationTypeCsr operationTypeCsr) {
        if(operationTypeCsr == null) {
            return ids;
        }
        return Iterables.filter(ids, new Predicate<String>() {
            @Override
            public boolean apply(String csrId) {
                CertificateSigningRequest csr = csrMap.get(csrId);
                if(csr == null) {
                    return false;
                }
                switch (operationTypeCsr) {
                    case IMPORT_CSR:
                    case DELETE:
                        return true;
                    case APPROVE_CSR:
                    case REJECT_CSR:
                    case EDIT_SUBJECT_AND_APPROVE:
                        // For example, APPROVE_CSR on {a, b, c}, where a is PENDING, b is in
                        // another state and c is not in the map, leaves only {a}.
                        return csr.getState() == CertificateSigningRequest.CsrState.PENDING;
                    default:
                        throw new IllegalStateException("Unknown CSR operation type: " + operationTypeCsr);

                }
            }
        });
    }

    /**
     * The result follows the set's iteration order, so a HashSet gives no fixed ordering. Ids
     * missing from the map are skipped.
     */
    private List<CertificateSigningRequest> getCsrsForSelection(Set<String> ids) {
        List<CertificateSigningRequest> csrs = Lists.newArrayList();
        for (String id : ids) {
            if(csrMap.containsKey(id)) {
                csrs.add(csrMap.get(id));
            }
        }
        return csrs;
    }

    /**
     * GWT message interface: each DefaultMessage is the text returned when no localized value
     * overrides it.
     */
    public interface WidgetMessages extends Messages {

        /****************************Menu Item Labels****************************/

        @DefaultMessage("Import")
        @Description("Menu item label")
        String importCertificates();

        @DefaultMessage("Approve")
        @Description("Menu item label")
        String approveCertificates();

        @DefaultMessage("Reject")
        @Description("Menu item label")
        String rejectCertificates();

        @DefaultMessage("Edit subject and approve")
        @Description("Menu item label")
        String editSubjectAndApprove();

        @DefaultMessage("Delete")
        @Description("Menu item label")
        String deleteCertificate();

        @DefaultMessage("Delete Certificate Signing Request")
        @Description("Title for delete dialog box")
        String titleDeleteDialog();

        /**
         * This text contains HTML markup and is passed as the delete dialog's help information.
         */
        @DefaultMessage("Do you want to delete the following certificate signing requests? " +
                "<br>" +
                "<font color='red'>" +
                "<label style='font-size:27px;'>\u26a0</label>" + // U+26A0
                "<label style=\"position:relative;left: 7px; top: -5px\">This operation cannot be reverted!</label>" +
                "</font>")
        @Description("Help information for delete CSR operation")
        String deleteHelpInfo();

        /**
         * Shown by Window.alert when approval is requested before setProcessorCa(true).
         */
        @DefaultMessage("Approving CSRs requires a configured CA. Please import a CA or create a new one.")
        @Description("Title for delete dialog box")
        String needCa();

        @DefaultMessage("CSRs")
        @Description("Target name")
        String target();
    }
    
}
