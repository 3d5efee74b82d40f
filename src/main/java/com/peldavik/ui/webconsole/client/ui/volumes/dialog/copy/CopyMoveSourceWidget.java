/*
 * Lets the user pick where a copy or move reads from, either a local Peldavik location or an S3
 * bucket, and shows the matching location widget in a panel under the choice list. Each query
 * method reads the key selected in the list and hands the call to the local or the S3 widget, so
 * the list selection is the one piece of state deciding which child answers. Events raised by the
 * child widgets are re-fired through this widget's own observables, so a dialog only has to
 * register here. The constructor builds both children, shows the default source and fires the
 * change-source event before it returns, so no observer is registered yet to receive that first
 * notification.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import static com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle.getCss;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy.DataMoverDialogBox.CopyMoveRight;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy.DataMoverDialogBox.LocationKey;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy.PeldavikLocationWidget.LocationPoint;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter.Type;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles user input of different source types.
 */
public class CopyMoveSourceWidget extends Composite {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Location")
        @Description("Item")
        String location();

        @DefaultMessage("The \"Run task as user\" option is enabled, but you are not a member of "
                        + "tenant for the source volume \"{0}\".")
        @Description(" Error message")
        @AlternateMessage({"USER", "You are not a member of a tenant for the source volume \"{0}\"."})
        String mustBeTenantMember(final String volumeName, @Select final CopyMoveRight copyMoveRight);

    }
    /**
     * GWT.create binds the interface to a generated implementation at compile time; the field is
     * public and static, so one instance serves every widget.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * An S3 source supports only the two age-based filters; the list is wrapped as unmodifiable
     * because this one shared instance is handed out by getFilterTypesRestrictedToSelectedSource.
     */
    private static final List<Filter.Type> ALLOWED_FILTERS_FOR_S3_SOURCE =
            Collections.unmodifiableList(
                    Arrays.asList(Filter.Type.LAST_ACCESS_AGE_S, Filter.Type.LAST_MODIFICATION_AGE_S));

    /**
     * Fired with the key of the newly shown source each time the source panel is rebuilt.
     */
    private final Observable<LocationKey> changeSourceObservable = Observable.createObservable();
    /**
     * Relays confirmation requests from the local widget only; the S3 widget has no such observer
     * wired.
     */
    private final Observable<Void> processConfirmationObservable = Observable.createObservable();
    private final Observable<Void> showCenteredObservable = Observable.createObservable();

    /**
     * Re-fires the string sent by the local widget; callers are expected to answer through
     * setSnapshots.
     */
    private final Observable<String> requestSnapshotListObservable = Observable.createObservable();

    private ListBoxExtended sourceSelectionListBox;
    private FlowPanel sourcePanel;
    /**
     * Both child widgets are created once in the constructor and are only moved in and out of
     * sourcePanel, never recreated.
     */
    private @Nonnull PeldavikLocationWidget localPeldavikSourceWidget;

    private S3BucketLocationWidget s3BucketSourceWidget;

    private VolumeResolver volumeResolver;
    private UserPrivileges userPrivileges;
    private CopyMoveRight copyMoveRight;

    /**
     * sourceSelectable both enables the list and is passed to the local widget; volumeUuid may be
     * null and goes only to the local widget.
     */
    public CopyMoveSourceWidget(boolean sourceSelectable, int labelWidth, int widgetWidth,
            @Nullable String volumeUuid, VolumeResolver volumeResolver,
            UserPrivileges userPrivileges, CopyMoveRight copyMoveRight) {

        // Kept for validate, which needs them for the tenant membership check and its error
        // message.
        this.volumeResolver = volumeResolver;
        this.userPrivileges = userPrivileges;
        this.copyMoveRight = copyMoveRight;

        final VerticalPanel panel = new VerticalPanel();

        sourceSelectionListBox = new ListBoxExtended();
        sourceSelectionListBox.addStyleName(getCss().formBoxListBox());
        Style sourceSelectionStyle = sourceSelectionListBox.getElement().getStyle();
        sourceSelectionStyle.setWidth(widgetWidth, Unit.PX);
        // Items store the enum name as their value, which lets every method turn the selection
        // back into a key with LocationKey.valueOf; this first item is what is selected at start,
        // so the local source is shown initially.
        sourceSelectionListBox.addItem(
                VolumeUtils.convertLocationKeyToListBoxText(LocationKey.PELDAVIK_LOCAL), LocationKey.PELDAVIK_LOCAL.name());

        // The S3 entry and the change handler exist only when the source can be chosen; otherwise
        // the list holds just the local entry, so every key switch below resolves to
        // PELDAVIK_LOCAL.
        if (sourceSelectable) {
            sourceSelectionListBox.addItem(
                    VolumeUtils.convertLocationKeyToListBoxText(LocationKey.S3_BUCKET), LocationKey.S3_BUCKET.name());
            sourceSelectionListBox.addChangeHandler(new ChangeHandler() {

                @Override
                public void onChange(ChangeEvent event) {
                    setupCopySourcePanelAndFireEvent();
                }

            });
        }

        // A disabled list still shows its selected local entry, so the source stays fixed.
        sourceSelectionListBox.setEnabled(sourceSelectable);

        panel.add(new DialogBoxEntry(MESSAGES.location(), sourceSelectionListBox, labelWidth));

        // Holds exactly one child at a time, swapped by setupCopySourcePanelAndFireEvent.
        sourcePanel = new FlowPanel();
        panel.add(sourcePanel);

        localPeldavikSourceWidget = new PeldavikLocationWidget(LocationPoint.SOURCE, labelWidth,
                widgetWidth, volumeResolver, volumeUuid, sourceSelectable);
        localPeldavikSourceWidget.addProcessConformationObserver(new Observer<Void>() {

            @Override
            public void update(@Nullable Void value) {
                processConfirmationObservable.notifyObservers(null);
            }
        });

        localPeldavikSourceWidget.addRequestSnapshotListObserver(new Observer<String>() {

            @Override
            public void update(@Nullable String value) {
                requestSnapshotListObservable.notifyObservers(value);
            }
        });

        s3BucketSourceWidget = new S3BucketLocationWidget(labelWidth, widgetWidth);
        s3BucketSourceWidget.addShowCenteredObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                showCenteredObservable.notifyObservers(value);
            }
        });

        // initialize
        setupCopySourcePanelAndFireEvent();

        // add all widgets
        initWidget(panel);
    }

    /**
     * Each registration method returns the handle that removes the observer again.
     */
    public HandlerRegistration addChangeSourceObserver(Observer<LocationKey> observer) {
        return changeSourceObservable.registerObserver(observer);
    }

    public HandlerRegistration addProcessConformationObserver(Observer<Void> observer) {
        return processConfirmationObservable.registerObserver(observer);
    }

    public HandlerRegistration addRequestSnapshotListObserver(Observer<String> observer) {
        return requestSnapshotListObservable.registerObserver(observer);
    }

    public HandlerRegistration addShowCenteredObserver(Observer<Void> observer) {
        return showCenteredObservable.registerObserver(observer);
    }

    /**
     * Always delegates to the local widget, whichever source is currently shown.
     */
    public void setSnapshots(String volumeUuid, List<VolumeSnapshot> snapshots, boolean showAll) {
        localPeldavikSourceWidget.setSnapshots(volumeUuid, snapshots, showAll);
    }

    /**
     * Passes the destination key to the local widget even while the S3 source is shown.
     */
    public void handleDestinationChange(LocationKey key) {
        localPeldavikSourceWidget.handleDestinationChange(key);
    }

    /**
     * For a local source the widget's own checks run first, and tenant membership is checked only
     * when they pass and checkTenantMembership is true. Example: a valid local selection with the
     * flag set, for a user outside the volume's tenant, returns an invalid result naming that
     * volume.
     */
    public ValidationResult validate(boolean checkTenantMembership) {
        LocationKey key = LocationKey.valueOf(sourceSelectionListBox.getSelectedValueAsString());
        switch (key) {
        case PELDAVIK_LOCAL:
            final ValidationResult localValidationResult = localPeldavikSourceWidget.validate();
            if (!localValidationResult.isValid())
                return localValidationResult;

            if (checkTenantMembership) {
                // The tenant is resolved from the volume currently chosen in the local widget.
                final String tenantIdByVolumeUuid = volumeResolver.getTenantIdByVolumeUuid(localPeldavikSourceWidget.getVolumeUuid());
                if (!userPrivileges.isMemberOfTenant(tenantIdByVolumeUuid)) {
                    return ValidationResult.createInvalid(
                            MESSAGES.mustBeTenantMember(volumeResolver.getVolumeName(localPeldavikSourceWidget.getVolumeUuid()), copyMoveRight));
                }
            }
            return localValidationResult;

        case S3_BUCKET:
            // The S3 result is returned as is, whether valid or not.
            ValidationResult validationResult = s3BucketSourceWidget.validate();
            if (!validationResult.isValid())
                return validationResult;
            return validationResult;

        default:
            // The list only ever holds PELDAVIK_LOCAL and S3_BUCKET, so other enum keys reach this
            // throw only if entries are added without a matching case.
            throw new IllegalStateException("Unsupported location key: " + key);
        }
    }

    /**
     * Returns whatever the shown child's extractLocation yields, which the annotation allows to be
     * null.
     */
    @Nullable
    public Location getSource() {
        LocationKey key = LocationKey.valueOf(sourceSelectionListBox.getSelectedValueAsString());
        switch (key) {
        case PELDAVIK_LOCAL:
            return localPeldavikSourceWidget.extractLocation();

        case S3_BUCKET:
            return s3BucketSourceWidget.extractLocation();

        default:
            throw new IllegalStateException("Unsupported location key: " + key);
        }

    }

    /**
     * @return null if no filter types are restricted to the current selected sources, otherwise a
     *         list of allowed filter types.
     */
    @Nullable
    public List<Type> getFilterTypesRestrictedToSelectedSource() {
        // Null for the local source means every filter type is allowed; for S3 the two-element
        // constant list is returned.
        LocationKey key = LocationKey.valueOf(sourceSelectionListBox.getSelectedValueAsString());
        switch (key) {
        case PELDAVIK_LOCAL:
            return null;

        case S3_BUCKET:
            return ALLOWED_FILTERS_FOR_S3_SOURCE;

        default:
            throw new IllegalStateException("Unsupported location key: " + key);
        }
    }

    /**
     * Tells callers which side supplies the volume: the source widget for a local source, the
     * destination side for an S3 source.
     */
    public LocationPoint determinePlaceToGetVolumeTarget() {
        LocationKey key = LocationKey.valueOf(sourceSelectionListBox.getSelectedValueAsString());
        switch (key) {
        case PELDAVIK_LOCAL:
            return LocationPoint.SOURCE;

        case S3_BUCKET:
            return LocationPoint.DESTINATION;

        default:
            throw new IllegalStateException("Unsupported location key: " + key);
        }
    }

    /**
     * Callers must check determinePlaceToGetVolumeTarget first: any source other than
     * PELDAVIK_LOCAL throws here.
     */
    public String getTargetVolumeUuid() {
        // Reads the volume from the local widget; every other key throws.
        LocationKey key = LocationKey.valueOf(sourceSelectionListBox.getSelectedValueAsString());
        switch (key) {
        case PELDAVIK_LOCAL:
            return localPeldavikSourceWidget.getVolumeUuid();

        default:
            throw new IllegalStateException(
                    "Target volume is only supported for the local Peldavik location: " + key);
        }
    }

    /**
     * Only the local widget can claim a key code; every other key returns false here instead of
     * throwing as the other switches do.
     */
    public boolean isKeyEventConsumer(int keyCode) {
        LocationKey key = LocationKey.valueOf(sourceSelectionListBox.getSelectedValue());
        switch (key) {
        case PELDAVIK_LOCAL:
            return localPeldavikSourceWidget.isKeyEventConsumer(keyCode);

        case S3_BUCKET:
        case EXTERNAL_STORAGE_LOCATION:
        case AZURE_CONTAINER:
        default:
            return false;
        }
    }

    /**
     * Runs once from the constructor and, when the source is selectable, on every list change.
     */
    private void setupCopySourcePanelAndFireEvent() {
        // Clearing first keeps the panel to a single child before the selected one is added.
        sourcePanel.clear();

        LocationKey key = LocationKey.valueOf(sourceSelectionListBox.getSelectedValue());
        switch (key) {
        case PELDAVIK_LOCAL:
            sourcePanel.add(localPeldavikSourceWidget);
            break;

        case S3_BUCKET:
            sourcePanel.add(s3BucketSourceWidget);
            break;

        default:
            throw new IllegalStateException("Unsupported location key: " + key);
        }
        // Observers are notified only after the swap, so the new child is already in the panel
        // when they react.
        changeSourceObservable.notifyObservers(key);
    }
}
