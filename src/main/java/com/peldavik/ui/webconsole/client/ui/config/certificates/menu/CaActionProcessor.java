package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.certificates.CreateCaDialogBox;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CaActionKeys.OperationTypeCa;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DeleteOperationDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.CertificateAuthority;
import com.peldavik.ui.webconsole.shared.certificates.CreateCaRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns CA menu actions into dialogs and relays their results to registered observers.
 * processAction maps the menu key to an OperationTypeCa, keeps only selected ids present in the
 * map given to setProcessor, then opens a create dialog for GENERATE_CA or IMPORT_CA or a delete
 * confirmation for DELETE. Confirmed create requests and lists of ids to delete leave through two
 * separate observables, reached via addCreateCaObserver and addDeleteCaObserver. setProcessor must
 * be called before any action with a non-empty selection, since filtering reads the map.
 */
public class CaActionProcessor implements ActionProcessable {

  /**
   * Localized strings generated by GWT from the WidgetMessages interface declared below.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Carries each request confirmed in a create dialog to the observers added through
   * addCreateCaObserver.
   */
  private final Observable<CreateCaRequest> createCaObservable = Observable.createObservable();

  /**
   * Carries the ids confirmed for deletion to the observers added through addDeleteCaObserver.
   */
  private final Observable<List<String>> deleteCaObservable = Observable.createObservable();

  /**
   * Id-to-CA map that selections are filtered against; replaced as a whole by setProcessor and
   * read on every action.
   */
  private Map<String, CertificateAuthority> caMap;

  public CaActionProcessor() {}

  public HandlerRegistration addCreateCaObserver(Observer<CreateCaRequest> observer) {
    return createCaObservable.registerObserver(observer);
  }

  public HandlerRegistration addDeleteCaObserver(Observer<List<String>> observer) {
    return deleteCaObservable.registerObserver(observer);
  }

  public void setProcessor(Map<String, CertificateAuthority> caMap) {
    this.caMap = caMap;
  }

  @Override
  public void processAction(MenuKey menuKey, String rowId) {
    // A single row becomes a one-element set so both entry points share the filtering and dispatch
    // below.
    processAction(menuKey, Sets.newHashSet(rowId));
  }

  @Override
  public void processAction(MenuKey menuKey, Set<String> selectedRows) {

    // Keys from other menus are ignored; the check has to come first because valueOf throws
    // IllegalArgumentException for a name that is not a constant.
    if (Tools.isInEnum(menuKey.getKey(), CaActionKeys.OperationTypeCa.class)) {
      OperationTypeCa actionElement = CaActionKeys.OperationTypeCa.valueOf(menuKey.getKey());
      // The lazy filtered view is copied into a new set, so the dispatch works on a fixed snapshot
      // of ids.
      processOperationTypeCa(actionElement, Sets.newHashSet(filterSelection(selectedRows, actionElement)));
    }

  }

  private void processOperationTypeCa(OperationTypeCa operationType, Set<String> selectedRows) {

    switch (operationType) {

      case GENERATE_CA:
      case IMPORT_CA:
          // Create operations ignore the selection; the dialog receives only the operation type.
          CreateCaDialogBox createCaDialog = new CreateCaDialogBox(operationType);
          createCaDialog.addCreateCaObserver(new Observer<CreateCaRequest>() {
            @Override
            public void update(CreateCaRequest data) {
              createCaObservable.notifyObservers(data);
            }
          });
          break;

      case DELETE:

        // Each pair gets an empty name, so only the id is filled in.
        Set<IdNamePair> selection = Sets.newHashSet();
        for (String id : selectedRows) {
          // Repeats the membership test filterSelection already applied, so no id is dropped here.
          if (caMap.containsKey(id)) {
            selection.add(new IdNamePair(id, ""));
          }
        }
        DeleteOperationDialogBox dd = new DeleteOperationDialogBox(selection,
            MESSAGES.titleDeleteDialog(), MESSAGES.deleteHelpInfo(), MESSAGES.target());
        dd.addDeleteObserver(new Observer<List<String>>() {
          @Override
          public void update(List<String> caToDelete) {
            deleteCaObservable.notifyObservers(caToDelete);
          }
        });
        break;

      default:

        // All three constants have cases, so this only fires if a constant is added without one.
        throw new IllegalStateException("Unknown CA operation type: " + operationType);
    }
  }

  /**
   * Returns a lazy view keeping ids with a non-null entry in caMap; a selection {x, y} with only x
   * mapped yields {x}. A null action returns the selection unchanged, though processAction never
   * passes null.
   */
  private Iterable<String> filterSelection(Set<String> selectedRows,
      OperationTypeCa certificateAction) {

    if (certificateAction == null) {
      return selectedRows;
    }

    return Iterables.filter(selectedRows, new Predicate<String>() {

      @Override
      public boolean apply(String certId) {

        CertificateAuthority certificateAuthority = caMap.get(certId);

        if (certificateAuthority == null) {
          return false;
        }

        return true;
      }
    });
  }

  /**
   * GWT i18n message keys; the DefaultMessage text is used when no translation is present.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Generate new CA for signing")
    @Description("Menu item label")
    String generateCa();

    @DefaultMessage("Import existing CA for signing")
    @Description("Menu item label")
    String importCa();

    @DefaultMessage("Delete CA")
    @Description("Menu item label")
    String deleteCa();

    @DefaultMessage("Delete CA")
    @Description("Title for delete dialog box")
    String titleDeleteDialog();

    @DefaultMessage("Do you want to delete the following CAs? <br>"
        + "<font color='red'>Attention!</font> This operation cannot be reverted!")
    @Description("Help information for delete CA operation")
    String deleteHelpInfo();

    @DefaultMessage("CAs")
    @Description("Title for delete dialog box")
    String target();

  }

}
