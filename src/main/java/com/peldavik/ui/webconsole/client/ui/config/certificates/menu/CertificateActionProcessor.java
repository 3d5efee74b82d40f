/*
 * Turns certificate menu actions into dialogs and forwards what they produce on four channels: add
 * requests, a request for CSR data, delete lists and subject updates. processAction converts the
 * menu key into an OperationTypeCertificate, keeps selected ids that exist in the map given to
 * setProcessor, and opens the import, edit-restriction or delete dialog. Import is two-step:
 * opening the dialog notifies CSR observers, and setCsrData later passes CSR data to the most
 * recent import dialog, doing nothing if none has been opened. setProcessor must run before
 * actions with a selection, since filtering reads the map.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CreateCertificateDialogBox;
import com.peldavik.ui.webconsole.client.ui.config.certificates.dialog.EditCertificateSubjectRestrictionDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DeleteOperationDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.AddCertificateRequest;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CertificateActionProcessor implements ActionProcessable {

  /**
   * Localized strings generated by GWT from the WidgetMessages interface declared below.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Forwards each add request confirmed in the import dialog to observers added through
   * addCreateCertificateObserver.
   */
  private final Observable<AddCertificateRequest> createCertificateObservable =
      Observable.createObservable();

  /**
   * Fires with a null payload each time an import dialog is opened; it signals the event only and
   * carries no data.
   */
  private final Observable<Void> requestCsrsObservable = Observable.createObservable();

  private final Observable<List<String>> deleteCertificateObservable = Observable.createObservable();

  /**
   * Forwards subject changes confirmed in the edit-restriction dialog.
   */
  private final Observable<SetCertificateSubjectRequest> updateSubjectObservable =
      Observable.createObservable();

  /**
   * Passed unchanged to each edit-restriction dialog.
   */
  private UserPrivileges userPrivileges;
  private Map<String, CertificateRecord> certMap;
  /**
   * Latest import dialog, kept so setCsrData can reach it after the CSR notification; it is never
   * cleared, so it still points at the last one after that dialog closes.
   */
  private CreateCertificateDialogBox createCertificateDialog;

  /**
   * Both resolvers are used only to build the edit-restriction dialog.
   */
  private VolumeResolver volumeResolver;
  private TenantResolver tenantResolver;

  public CertificateActionProcessor(UserPrivileges userPrivileges, VolumeResolver volumeResolver, TenantResolver tenantResolver) {
    this.userPrivileges = userPrivileges;
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
  }

  public HandlerRegistration addRequestCsrsObserver(Observer<Void> observer) {
    return requestCsrsObservable.registerObserver(observer);
  }

  public HandlerRegistration addCreateCertificateObserver(Observer<AddCertificateRequest> observer) {
    return createCertificateObservable.registerObserver(observer);
  }

  public HandlerRegistration addDeleteCertificateObserver(Observer<List<String>> observer) {
    return deleteCertificateObservable.registerObserver(observer);
  }

  public HandlerRegistration addUpdateSubjectObserver(Observer<SetCertificateSubjectRequest> observer) {
    return updateSubjectObservable.registerObserver(observer);
  }

  public void setProcessor(Map<String, CertificateRecord> certMap) {
    this.certMap = certMap;
  }

  public void setCsrData(List<CertificateSigningRequest> csrs) {
    // Null until the first import action, so CSR data arriving before then is dropped.
    if (createCertificateDialog != null) {
      createCertificateDialog.setCsrData(csrs);
    }
  }

  @Override
  public void processAction(MenuKey menuKey, String rowId) {
    processAction(menuKey, Sets.newHashSet(rowId));
  }

  @Override
  public void processAction(MenuKey menuKey, Set<String> selectedRows) {
    // Keys from other menus are ignored; the check precedes valueOf, which throws
    // IllegalArgumentException for an unknown name.
    if (Tools.isInEnum(menuKey.getKey(),
        CertificateActionsKey.OperationTypeCertificate.class)) {
      CertificateActionsKey.OperationTypeCertificate actionElement =
          CertificateActionsKey.OperationTypeCertificate.valueOf(menuKey.getKey());
      // The lazy filtered view is copied into a new set so the dispatch below sees a fixed
      // snapshot.
      processOperationTypeCertificate(actionElement, Sets.newHashSet(filterSelection(selectedRows, actionElement)));
    }
  }

  private void processOperationTypeCertificate(CertificateActionsKey.OperationTypeCertificate operationType,
      Set<String> selectedRows) {

    switch (operationType) {

      case IMPORT_CERTIFICATE:

        // Assigned before the CSR notification below, so an observer that answers synchronously
        // through setCsrData already finds this dialog.
        createCertificateDialog = new CreateCertificateDialogBox(operationType);
        createCertificateDialog.addCreateCertificateObserver(new Observer<AddCertificateRequest>() {

          @Override
          public void update(AddCertificateRequest data) {
            createCertificateObservable.notifyObservers(data);

          }
        });
        // Null is the only value an Observable of Void can carry.
        requestCsrsObservable.notifyObservers(null);

        break;

      case EDIT_CERTIFICATE_RESTRICTION:

        // The selection must hold at least one id, since the first one is taken in set iteration
        // order; extra ids are ignored, and with no map set the dialog gets null instead of a
        // record.
        EditCertificateSubjectRestrictionDialogBox editCertSubjectDialog =
            new EditCertificateSubjectRestrictionDialogBox(certMap != null ? certMap.get(selectedRows.iterator().next()) : null,
                userPrivileges, volumeResolver, tenantResolver);
        editCertSubjectDialog.addUpdateSubjectObserver(new Observer<SetCertificateSubjectRequest>() {
          @Override
          public void update(SetCertificateSubjectRequest updateRequest) {
            updateSubjectObservable.notifyObservers(updateRequest);
          }
        });
        break;

      case DELETE:

        // Each pair carries an empty name, so only the id is filled in.
        Set<IdNamePair> selection = Sets.newHashSet();
        for (String id : selectedRows) {
          if (certMap.containsKey(id)) {
            selection.add(new IdNamePair(id, ""));
          }
        }
        // The help text is a danger message combining the warning with the confirmation question,
        // converted to a string for the dialog.
        DeleteOperationDialogBox dd = new DeleteOperationDialogBox(selection,
            MESSAGES.titleDeleteDialog(),
            DialogBoxGeneric.createDangerMessage(null, MESSAGES.deleteHelpInfo(),
                MESSAGES.deleteAskForConfirmation()).asString(), MESSAGES.target());
        dd.addDeleteObserver(new Observer<List<String>>() {

          @Override
          public void update(List<String> data) {
            deleteCertificateObservable.notifyObservers(data);
          }
        });

        break;

      default:

        // All three constants have cases, so this only fires for a constant added without one.
        throw new IllegalStateException("Unknown certificate operation type: " + operationType);
    }
  }

  /**
   * Returns a lazy view keeping ids with a non-null entry in certMap; a selection {x, y} with only
   * y mapped yields {y}. A null action leaves the selection unfiltered, but processAction never
   * passes null.
   */
  private Iterable<String> filterSelection(Set<String> selectedRows,
      CertificateActionsKey.OperationTypeCertificate certificateAction) {

    if (certificateAction == null) {
      return selectedRows;
    }

    return Iterables.filter(selectedRows, new Predicate<String>() {

      @Override
      public boolean apply(String certId) {

        CertificateRecord certificateRecord = certMap.get(certId);

        if (certificateRecord == null) {
          return false;
        }

        return true;
      }
    });
  }

  /**
   * GWT i18n message keys; the DefaultMessage text applies when no translation exists.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Edit Certificate Permissions")
    @Description("Menu item label")
    String setupCertificateRestrictions();

    @DefaultMessage("Remove Certificate Permissions")
    @Description("Menu item label")
    String deleteCertificate();

    @DefaultMessage("Remove Certificate Permissions")
    @Description("Title for delete dialog box")
    String titleDeleteDialog();

    @DefaultMessage("This operation cannot be reverted!")
    @Description("Help information for delete CA operation")
    String deleteHelpInfo();

    @DefaultMessage("Do you want to remove the following certificate permissions?")
    @Description("Help information for delete certs")
    String deleteAskForConfirmation();

    @DefaultMessage("Certificate Permissions")
    @Description("Title for the action button")
    String target();
  }
}
