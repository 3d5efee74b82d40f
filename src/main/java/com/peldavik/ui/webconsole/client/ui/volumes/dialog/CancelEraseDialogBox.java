/*
 * Asks the user to confirm cancelling the erasure of a set of volumes, listing each volume by name
 * and id. The constructor records the ids while it builds the rows. Confirm sends that id list to
 * observers registered through addCancelErasureObserver and closes; deny closes without notifying
 * anyone.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CancelEraseDialogBox extends ConfirmationDialogBoxGeneric {

    public interface WidgetMessages extends Messages {
        @Description("Title for menu")
        @DefaultMessage("Cancel Volume Erasure")
        String titleDialog();

        @Description("Title for menu")
        @DefaultMessage("Do you want to cancel erasure for selected volumes?")
        String helpInfo();

        @Description("Button title")
        @DefaultMessage("Yes, cancel volume erasure")
        String cancelTask();

        @Description("Button title")
        @DefaultMessage("No")
        String no();

        @Description("Table header")
        @DefaultMessage("Selected volumes")
        String selectedVolumes();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private final Observable<List<String>> cancelErasureObservable =
            Observable.createObservable();

    /**
     * Filled once in the constructor in the set's iteration order, so the ids follow the row
     * order; an empty set gives an empty list.
     */
    private final List<String> selectedIds = Lists.newArrayList();

    public CancelEraseDialogBox(final Set<IdNamePair> selectedVolumes) {
        super.setDialogBoxMaxWidthInPx(470);

        super.setDialogMessage(
                MESSAGES.helpInfo());
        super.setText(MESSAGES.titleDialog());

        super.getConfirmButton().addStyleName(APPStyle.getCss().secondaryButton());
        super.getConfirmButton().setText(MESSAGES.cancelTask());
        super.getDenyButton().setText(MESSAGES.no());

        super.addDialogHeader(MESSAGES.selectedVolumes(), true);

        // Each id is recorded in the same pass that adds its row, so the list sent on confirm
        // matches the rows shown, in the same order.
        for (IdNamePair volume : selectedVolumes) {
            selectedIds.add(volume.getId());

            List<DialogBoxListWidget.RowEntryData> entries = new ArrayList<>();
            entries.add(new DialogBoxListWidget.RowEntryData(volume.getName(), 200, 8, 8, true));
            entries.add(new DialogBoxListWidget.RowEntryData(volume.getId(), 300, 8, 8, false));
            super.addDialogListEntry(entries, false);
        }
    }

    public HandlerRegistration addCancelErasureObserver(Observer<List<String>> observer) {
        return cancelErasureObservable.registerObserver(observer);
    }

    @Override
    protected void processYesClick() {
        // Observers get the ids collected at construction; the dialog itself cancels nothing.
        cancelErasureObservable.notifyObservers(selectedIds);
        hide();
    }

    @Override
    protected void processNoClick() {
        hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int i) {
        return false;
    }
}
