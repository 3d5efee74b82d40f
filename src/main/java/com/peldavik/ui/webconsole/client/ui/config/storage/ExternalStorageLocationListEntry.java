/*
 * Renders one external storage location as a list row: a summary line with name, type, usage and
 * comment, an options box, and an expandable details area. The create* overrides build the widgets
 * and keep them in fields, and setData, setDetails and setUsage later fill those widgets, so they
 * can only run after the matching create* method. User input never changes state here beyond
 * expand and selection flags; the row reports it to the owning list through four observables for
 * expand toggles, selection changes, chosen menu actions and menu open/close. Which controls exist
 * depends on the user's access level for the external storage feature.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage;

import static com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell.CellStyle.PLAIN;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.config.storage.menu.ExternalStorageLocationActionEnabler;
import com.peldavik.ui.webconsole.client.ui.config.storage.menu.ExternalStorageLocationActionKeys;
import com.peldavik.ui.webconsole.client.ui.config.storage.menu.ExternalStorageLocationActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;

import java.util.List;

public class ExternalStorageLocationListEntry extends ListEntryContainer {

    private static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Location ID")
        @LocalizableResource.Description("Title of item")
        String idLabel();

        @DefaultMessage("S3 URL")
        @LocalizableResource.Description("Title of item")
        String s3UrlLabel();

        @DefaultMessage("S3 access key ID")
        @LocalizableResource.Description("Title of item")
        String s3AccessKeyIdLabel();

        @DefaultMessage("Container URL")
        @LocalizableResource.Description("Title of item")
        String azureUrlLabel();

        @DefaultMessage("Peldavik registries")
        @LocalizableResource.Description("Title of item")
        String peldavikRegistries();

        @DefaultMessage("{0} in {1} files")
        @LocalizableResource.Description("Title of item")
        String bytesInFiles(String bytes, String files);
    }

    /**
     * Fired with null after each expand toggle; observers read the new state from the entry
     * itself.
     */
    private final Observable<Void> expandObservable = Observable.createObservable();
    private final Observable<IdAndBoolean> selectedObservable = Observable.createObservable();
    private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();

    private Label nameLabel;
    private Label typeLabel;
    private Label commentLabel;
    /**
     * Both location and usage are cached so setData can redraw the usage label and the context
     * menu can compute enablement on demand.
     */
    private ExternalStorageLocation location;
    private OptionsBox optionsBox;
    private Label idLabel;
    private FlowPanel locationTypeDetailsPanel;
    private Label usageLabel;
    private EntityUsage usage;

    public ExternalStorageLocationListEntry(UserPrivileges userPriv) {
        super(userPriv);
    }

    public HandlerRegistration addSelected(Observer<IdAndBoolean> observer) {
        return selectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addExpandObserver(Observer<Void> observer) {
        return expandObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
        return menuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    /**
     * A null location is stored but leaves every label showing its previous text. For a non-null
     * location the cached usage is reapplied, so usage set before the data survives a data
     * refresh.
     */
    public void setData(ExternalStorageLocation location) {
        this.location = location;
        if (location == null) {
            return;
        }
        nameLabel.setText(location.getName());
        nameLabel.setTitle(location.getName());
        setUsage(usage);
        commentLabel.setText(
                Strings.isNullOrEmpty(location.getComment()) ? "—" : location.getComment());
        typeLabel.setText(Tools.convertStorageLocationToMenuText(location));
        // The options box exists only once createOptionsBox has run; the check lets data arrive
        // before that and skips syncing the controls in that case.
        if (optionsBox != null) {
            optionsBox.enableSelectionBox(hasSelectionAccess());
            optionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
            optionsBox.enableExpandButton(hasExpandAccess());
            optionsBox.setExpandButtonValue(isExpanded);
        }
    }

    /**
     * No-op while collapsed, so details must be pushed again after expanding. The type panel is
     * cleared before rebuilding so repeated calls do not stack tables, and a null type leaves only
     * the id shown.
     */
    public void setDetails(ExternalStorageLocation location) {
        if (!isExpanded) {
            return;
        }
        idLabel.setText(location.getId());
        locationTypeDetailsPanel.clear();
        if (location.getLocationType() == null) {
            return;
        }

        final FlexTableExtended table = new FlexTableExtended(0);
        int row = table.getRowCount();

        switch (location.getLocationType()) {
        case EXTERNAL_STORAGE_S3:
            if (location.getS3() != null) {
                Label urlValue = new Label(Strings.isNullOrEmpty(location.getS3().getUrl()) ? "—"
                        : location.getS3().getUrl());
                // Each row index is read from getRowCount after the previous row is set, so for S3
                // the URL lands in row 0 and the access key ID in row 1.
                table.setWidget(row, 0, new DetailsCell(PLAIN, MESSAGES.s3UrlLabel(), urlValue, 800));
                row = table.getRowCount();
                Label accessKeyIdValue =
                        new Label(Strings.isNullOrEmpty(location.getS3().getAccessKeyId()) ? "—"
                                : location.getS3().getAccessKeyId());
                table.setWidget(row, 0, new DetailsCell(PLAIN, MESSAGES.s3AccessKeyIdLabel(),
                        accessKeyIdValue, 800));
                locationTypeDetailsPanel.add(table);
            }
            break;
        case EXTERNAL_STORAGE_AZURE:
            if (location.getAzure() != null) {
                Label urlValue = new Label(Strings.isNullOrEmpty(location.getAzure().getUrl()) ? "—"
                        : location.getAzure().getUrl());
                table.setWidget(row, 0,
                        new DetailsCell(PLAIN, MESSAGES.azureUrlLabel(), urlValue, 800));
                locationTypeDetailsPanel.add(table);
            }
            break;
        case EXTERNAL_STORAGE_PELDAVIK:
            if (location.getPeldavik() != null) {
                row = table.getRowCount();
                Label registriesValue =
                        new Label(Joiner.on(", ").skipNulls().join(location.getPeldavik().getRegistries()));
                table.setWidget(row, 0,
                        new DetailsCell(PLAIN, MESSAGES.peldavikRegistries(), registriesValue, 800));
                locationTypeDetailsPanel.add(table);
            }
            break;
        // Reached only for a location type that none of the cases handle, which stops rendering
        // with an exception rather than showing empty details.
        default:
            throw new IllegalStateException(
                    "Unknown type of external storage location: " + location.getLocationType());
        }
    }

    /**
     * A null usage shows zero bytes in zero files. The value is kept for later setData calls and
     * for the menu enabler.
     */
    public void setUsage(EntityUsage usage) {
        this.usage = usage;
        usageLabel.setText(MESSAGES.bytesInFiles(
                NumberUnitFormatter.getDecimalBytesFormat()
                        .format(usage == null ? 0
                                : usage.getUsage(AccountingResource.Type.LOGICAL_DISK_SPACE)),
                NumberUnitFormatter.getNumberJoinedFormat().format(
                        usage == null ? 0 : usage.getUsage(AccountingResource.Type.FILE_COUNT))));
    }

    /**
     * Both overrides mirror the new state into the options box, which must already exist.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);

        optionsBox.setExpandButtonValue(expanded);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        optionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
    }

    @Override
    protected Widget createOptionsBox() {
        optionsBox = new OptionsBox();
        optionsBox.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

        if (hasExpandAccess()) {
            optionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {

                @Override
                public void update(Boolean value) {
                    // The toggle ignores the button's reported value and inverts the current
                    // expanded flag, then notifies observers.
                    setExpanded(!isExpanded);
                    expandObservable.notifyObservers(null);
                }
            });
        }

        if (hasSelectionAccess()) {
            optionsBox.addSelectBoxObserver(new Observer<Boolean>() {

                @Override
                public void update(Boolean value) {
                    // Reads location.getId(), so a selection change before setData supplies a
                    // location would fail.
                    setSelected(value);
                    selectedObservable.notifyObservers(new IdAndBoolean(location.getId(), value));
                }
            });
        }

        // Menu events are only relayed: chosen keys go to menuActionObservable, and open and close
        // become true and false on menuOpenObservable.
        if (hasMenuAccess()) {
            BurgerContextMenu contextMenu = createContextMenu();
            contextMenu.addStyleName(APPStyle.getCss().rowContextMenu());
            contextMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                @Override
                public void onValueChange(final ValueChangeEvent<MenuKey> event) {
                    menuActionObservable.notifyObservers(event.getValue());
                }
            });
            contextMenu.addOpenHandler(new OpenHandler<Menu>() {

                @Override
                public void onOpen(OpenEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(true);
                }
            });
            contextMenu.addCloseHandler(new CloseHandler<Menu>() {

                @Override
                public void onClose(CloseEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(false);
                }
            });
            optionsBox.setActionWidget(contextMenu);
        }

        return optionsBox;
    }

    @Override
    protected Widget createEntryRow() {
        EntryRow.Builder entryRow = new EntryRow.Builder();

        // A click anywhere on the row panel is routed through the expand button, so it takes the
        // same path as clicking that button.
        addPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                optionsBox.fireClickExpandButton();
            }
        });

        nameLabel = new Label();
        entryRow.addLabel(nameLabel, 378, 0, 0);

        typeLabel = new Label();
        entryRow.addLabel(typeLabel, 234, 16, 16);

        usageLabel = new Label();
        entryRow.addLabel(usageLabel, 169, 16, 16);

        commentLabel = new Label();
        // The comment label gets no fixed width, unlike the three before it.
        entryRow.addLabel(commentLabel, null, 16, 16);

        return entryRow.build();
    }

    /**
     * Holds a fixed id row and a panel below it that setDetails refills per location type.
     */
    @Override
    protected Widget createDetailsWidget() {
        DetailsContainer detailsContainer = new DetailsContainer();
        final FlexTableExtended table = new FlexTableExtended(0);
        detailsContainer.add(table);

        int row = table.getRowCount();
        idLabel = new Label();
        table.setWidget(row, 0, new DetailsCell(PLAIN, MESSAGES.idLabel(), idLabel, 500));

        locationTypeDetailsPanel = new FlowPanel();
        table.setWidget(table.getRowCount(), 0, locationTypeDetailsPanel);

        return detailsContainer;
    }

    /**
     * Enablement is computed inside generateMenuEntries from the current location and usage, so
     * the cached values at that moment decide it. Edit needs a single selection, and delete also
     * needs the location to have no references.
     */
    private BurgerContextMenu createContextMenu() {
        return new BurgerContextMenu(false) {

            @Override
            protected List<MenuEntry> generateMenuEntries() {
                ExternalStorageLocationActionEnabler actionEnabler =
                        ExternalStorageLocationActionEnabler.getEnabler(location.getId(), location,
                                usage);
                List<MenuEntry> entries = Lists.newArrayList();
                entries.add(new MenuEntry(
                        ExternalStorageLocationActionKeys.OperationTypeExternalStorage.EDIT,
                        ExternalStorageLocationActionProcessor.MESSAGES.edit()
                                + SharedMessages.MESSAGES.elipsis(),
                        actionEnabler.hasSingleSelection()));
                entries.add(new MenuEntry(
                        ExternalStorageLocationActionKeys.OperationTypeExternalStorage.DELETE,
                        ExternalStorageLocationActionProcessor.MESSAGES.delete()
                                + SharedMessages.MESSAGES.elipsis(),
                        actionEnabler.hasSingleSelection() && actionEnabler.hasNoreferencesSelection()));
                return entries;
            }
        };
    }

    /**
     * Expanding is allowed with full or read-only access, while selection and the menu require
     * full access.
     */
    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.EXTERNAL_STORAGE_LOCATION,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.EXTERNAL_STORAGE_LOCATION,
                UserPrivileges.AccessType.FULL);
    }

    private boolean hasMenuAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.EXTERNAL_STORAGE_LOCATION,
                UserPrivileges.AccessType.FULL);
    }
}
