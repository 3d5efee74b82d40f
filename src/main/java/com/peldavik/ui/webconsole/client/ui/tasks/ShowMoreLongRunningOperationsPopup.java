/*
 * Builds a close-only dialog that lists, for one ExecutionProblem, how many long-running
 * operations are counted per device, per volume and per service. The constructor fills a
 * FlexTableExtended with one row per counter through createEntryAndAddToTable: a count label in
 * column 0 and a clickable identifier label in column 1. Clicking an identifier sends a Target of
 * that row's type and identifier to every observer registered with addGoToTargetObserver. If the
 * task is null or has none of the three counter lists, a single message label is shown instead of
 * the table.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OneButtonDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.TargetType;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.tasks.CounterByRpcTarget;
import com.peldavik.ui.webconsole.shared.tasks.ExecutionProblem;

public class ShowMoreLongRunningOperationsPopup
        extends OneButtonDialogBoxGeneric {

    /**
     * One observable serves every row's click handler, and the field is read at click time, so
     * observers registered after construction still receive clicks.
     */
    private Observable<Target> goToTargetObservable = Observable
            .createObservable();
    /**
     * Both resolvers are used only for volume rows, to turn a volume identifier into a fully
     * qualified name.
     */
    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;

    private static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    public ShowMoreLongRunningOperationsPopup(ExecutionProblem task, VolumeResolver volumeResolver,
            TenantResolver tenantResolver) {
        super();
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;

        super.setText(MESSAGES.title());
        super.getButton().setText(SharedMessages.MESSAGES.close());
        super.setDialogBoxMaxWidthInPx(600);

        // A null task falls through to the else branch, so callers may pass null to get the
        // no-operations message.
        if (task != null
                && (task.hasOperationCountPerDeviceIdList()
                        || task.hasOperationCountPerVolumeUuidList()
                        || task.hasOperationCountPerServiceUuidList())) {
            // Rows are appended in loop order, so all device rows come first, then volume rows,
            // then service rows, each group in its list's order.
            FlexTableExtended tableExtended = new FlexTableExtended(0);
            tableExtended
                    .setCellPaddingBottomPx(APPStyle.getCss().marginItemAndTopLabel());
            super.addDialogEntry(tableExtended);

            if (task.hasOperationCountPerDeviceIdList()
                    || task.hasOperationCountPerVolumeUuidList()
                    || task.hasOperationCountPerServiceUuidList()) {

                if (task.hasOperationCountPerDeviceIdList()) {
                    for (CounterByRpcTarget target : task
                            .getOperationCountPerDeviceIdList()) {
                        createEntryAndAddToTable(target, TargetType.DEVICE,
                                tableExtended);
                    }
                }

                if (task.hasOperationCountPerVolumeUuidList()) {
                    for (CounterByRpcTarget target : task
                            .getOperationCountPerVolumeUuidList()) {
                        createEntryAndAddToTable(target, TargetType.VOLUME,
                                tableExtended);
                    }
                }

                if (task.hasOperationCountPerServiceUuidList()) {
                    for (CounterByRpcTarget target : task
                            .getOperationCountPerServiceUuidList()) {
                        createEntryAndAddToTable(target, TargetType.SERVICE,
                                tableExtended);
                    }
                }
            }
        } else {
            // Reached when the task is null or when all three has-checks return false.
            Label label = new Label(MESSAGES.noLongRunningOperations());
            label.addStyleName(APPStyle.getCss().label14_16_R());
            super.addDialogEntry(label);
        }
    }

    /**
     * The returned registration is how a caller stops receiving targets from this popup.
     */
    public HandlerRegistration addGoToTargetObserver(
            Observer<Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    @Override
    protected void processOnClick() {
        // The single Close button only hides the dialog and sends nothing to goToTargetObservable.
        this.hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyEventCode) {
        return false;
    }

    private void createEntryAndAddToTable(CounterByRpcTarget target,
            TargetType type, FlexTableExtended tableExtended) {
        // The enum name is lowercased into the message. For example, a VOLUME counter with count 3
        // gives "3 long-running operations on volume ", and a count of 1 selects the alternate
        // singular form.
        Label keyLabel = new Label(
                MESSAGES.longTermOps(target.getCount(),
                        type.name().toLowerCase()));
        keyLabel.addStyleName(APPStyle.getCss().label14_16_R());
        keyLabel.getElement().getStyle().setMarginRight(
                APPStyle.getCss().marginBetweenConfigEntryRows(),
                Style.Unit.PX);

        // volumeName stays null for device and service rows. A volume whose name resolves to null
        // or empty also falls back to the raw identifier below.
        String volumeName = null;
        if (type == TargetType.VOLUME) {
            volumeName = VolumeUtils.getFullyQualifiedVolumeName(
                    target.getIdentifier(), tenantResolver,
                    volumeResolver);
        }

        Label valueLabel = new Label(
                Strings.isNullOrEmpty(volumeName) ? target.getIdentifier()
                        : volumeName);
        valueLabel.addStyleName(APPStyle.getCss().label14_16_R());
        valueLabel.addStyleName(APPStyle.getCss().clickableLabel());
        valueLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The Target carries the raw identifier, not the displayed qualified volume name,
                // so navigation does not depend on name resolution succeeding.
                goToTargetObservable.notifyObservers(
                        new Target(type, target.getIdentifier()));
            }
        });

        // The row count before insertion is the next free index. An empty table gives row 0, the
        // next call gives row 1, and so on, so each call appends exactly one row.
        int tagsIdx = tableExtended.getRowCount();
        tableExtended.setWidget(tagsIdx, 0, keyLabel);
        tableExtended.setWidget(tagsIdx, 1, valueLabel);
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Long-running Operations")
        @Description("Title")
        String title();

        @DefaultMessage("There are no long-running operations")
        @Description("Message")
        String noLongRunningOperations();

        @DefaultMessage("{0} long-running operations on {1} ")
        @AlternateMessage({ "=1", "1 long-running operation on {1} " })
        @Description("Execution problem message")
        String longTermOps(@PluralCount int count, String type);
    }

    public interface Resourses extends ClientBundle {
        @Source("css/TaskDetailsEntry.css")
        Css css();

        public interface Css extends CssResource {
            String stuckOperationsContainer();

            String internalContainerTitle();

            String internalContainer();

            String accountWhiteSpaces();
        }
    }
}
