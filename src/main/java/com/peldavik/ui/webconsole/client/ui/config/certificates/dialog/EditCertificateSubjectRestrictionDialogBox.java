/*
 * Modal dialog that edits a certificate's subject restrictions and host restrictions and publishes
 * the result as a SetCertificateSubjectRequest. The constructor fills a
 * CertificateRestrictionScopeContainer with one entry widget per stored restriction, and the
 * footer's add labels append blank entries. On save, processYesClick reads every entry back and
 * merges them into a copy of the record's subject. It then either shows the first host validation
 * error, or notifies the observers registered through addUpdateSubjectObserver and closes. Adding
 * an entry from the footer, removing one, or an update reported by a subject entry re-centers the
 * dialog through showCentered.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.CIDRFormatAddress;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.ParseCIDRException;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSubject;
import com.peldavik.ui.webconsole.shared.certificates.DelegationSubject;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;

import java.util.List;
import java.util.Set;

public class EditCertificateSubjectRestrictionDialogBox extends ConfirmationDialogBoxGeneric {

    /**
     * Carries the built request to observers; it is notified only on a save that passes host
     * validation, never on cancel.
     */
    protected final Observable<SetCertificateSubjectRequest> updateSubjectObservable =
            Observable.<SetCertificateSubjectRequest>createObservable();

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);

    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once per class load, so the addScopeLabel class is styled before
        // the first dialog applies it to the footer labels.
        CSS.ensureInjected();
    }

    /**
     * Holds both cells; it is the only source of entries read back on save.
     */
    private CertificateRestrictionScopeContainer scopeContainer;

    private TenantResolver tenantResolver;

    private VolumeResolver volumeResolver;

    /**
     * May be null; in that case the constructor disables the confirm button, since processYesClick
     * reads this record's subject and fingerprint.
     */
    private CertificateRecord certificateRecord;

    public EditCertificateSubjectRestrictionDialogBox(CertificateRecord certificateRecord,
            UserPrivileges adminPrivileges, VolumeResolver volumeResolver,
            TenantResolver tenantResolver) {
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
        super.setText(MESSAGES.titlePanelLabelEditConfig());
        super.setDialogBoxMaxWidthInPx(660);
        super.setDialogMessage(MESSAGES.dialogMessage());

        super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
        super.setModal(true);
        this.certificateRecord = certificateRecord;
        this.tenantResolver = tenantResolver;
        this.volumeResolver = volumeResolver;

        // Both cells are created before any entry is added, because addScopeCellEntry targets a
        // cell by its key.
        scopeContainer = new CertificateRestrictionScopeContainer();
        scopeContainer.addScopeCell(ScopeKey.SUBJECT_RESTRICTION);
        scopeContainer.addScopeCell(ScopeKey.HOST_RESTRICTION);

        // Removing an entry changes the dialog's height, so it is re-centered.
        scopeContainer.addRemoveScopeCellEntryObserver(
                new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {
                    @Override
                    public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> value) {
                        EditCertificateSubjectRestrictionDialogBox.this.showCentered();
                    }
                });
        super.addDialogEntry(scopeContainer);

        // Footer row: an "Add" caption in column 0, then the two clickable add labels in columns 1
        // and 2, the second set off by a left border.
        FlexTableExtended footer = new FlexTableExtended(0);

        footer.setWidget(0, 0, new Label(MESSAGES.add()));
        footer.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label14_16_R());

        AddScopeEntryLabel permissionLabel = new AddScopeEntryLabel(MESSAGES.subjectRestriction()) {
            
            @Override
            protected void processClick() {
                // A null subject gives a blank entry; the flash style highlights the new row
                // before the dialog re-centers around it.
                CertificateRestrictionScopeWidget widget =
                        createSubjectRestrictionEntryWidget(null);
                scopeContainer.addScopeCellEntry(ScopeKey.SUBJECT_RESTRICTION, widget);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                EditCertificateSubjectRestrictionDialogBox.this.showCentered();
            }
        };
        permissionLabel.addStyleName(CSS.addScopeLabel());
        permissionLabel.addStyleName(APPStyle.getCss().label14_16_R());
        permissionLabel.addStyleName(APPStyle.getCss().labelUppercase());
        footer.setWidget(0, 1, permissionLabel);
        footer.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

        AddScopeEntryLabel hostLabel = new AddScopeEntryLabel(MESSAGES.hostRestriction()) {
            
            @Override
            protected void processClick() {
                // Host entries are added blank and focused so the address can be typed at once.
                HostRestrictionWidget widget =
                        createHostRestrictionEntryWidget(null);
                scopeContainer.addScopeCellEntry(ScopeKey.HOST_RESTRICTION, widget);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                widget.setFocus(true);
                EditCertificateSubjectRestrictionDialogBox.this.showCentered();
            }
        };
        hostLabel.addStyleName(CSS.addScopeLabel());
        hostLabel.addStyleName(APPStyle.getCss().label14_16_R());
        hostLabel.addStyleName(APPStyle.getCss().labelUppercase());
        footer.setWidget(0, 2, hostLabel);
        footer.getCellFormatter().setVerticalAlignment(0, 2, HasVerticalAlignment.ALIGN_TOP);
        footer.getCellFormatter().getElement(0, 2).getStyle()
                .setProperty("borderLeft", "1px solid gray");

        addFooterEntry(footer);

        // Without a record nothing can be saved: the subject add label is hidden, an error is
        // shown and the confirm button is disabled.
        if (certificateRecord == null) {
            permissionLabel.setVisible(false);
            setErrorMessage(MESSAGES.illegalCertificate());
            getConfirmButton().setEnabled(false);
        } else {
            // A record with no subject leaves both cells empty.
            if (certificateRecord.getSubject() != null) {
                if (certificateRecord.getSubject().getRestrictToSubjects() != null) {
                    for (DelegationSubject rewrite : certificateRecord.getSubject()
                            .getRestrictToSubjects()) {

                        scopeContainer.addScopeCellEntry(ScopeKey.SUBJECT_RESTRICTION,
                                createSubjectRestrictionEntryWidget(rewrite));
                    }
                }
                // Stored hosts are parsed as CIDR first. Any that fail stay out of the container
                // and are listed in one error, so saving drops them, because save reads hosts only
                // from the container. For example, with three stored hosts of which one fails, two
                // entries are shown and the error names the third.
                List<String> notParsedAddressesAsCIDR = Lists.newArrayList();

                if (certificateRecord.getSubject().getRestrictToHosts() != null) {
                    for (String hostRestriction : certificateRecord.getSubject()
                            .getRestrictToHosts()) {
                        try {
                            CIDRFormatAddress.parse(hostRestriction);
                        } catch (ParseCIDRException e) {
                            notParsedAddressesAsCIDR.add(hostRestriction);
                            // Skips creating a widget for the host that could not be parsed.
                            continue;
                        }
                        scopeContainer.addScopeCellEntry(ScopeKey.HOST_RESTRICTION,
                                createHostRestrictionEntryWidget(hostRestriction));
                    }
                }

                if (!notParsedAddressesAsCIDR.isEmpty()) {
                    // The failed hosts are joined with ", " into the {0} placeholder of
                    // invalidHosts.
                    setErrorMessage(MESSAGES
                            .invalidHosts(Joiner.on(", ").join(notParsedAddressesAsCIDR)));
                }
            }
        }
    }

    /**
     * The returned registration lets the caller stop listening.
     */
    public HandlerRegistration addUpdateSubjectObserver(
            Observer<SetCertificateSubjectRequest> observer) {
        return updateSubjectObservable.registerObserver(observer);
    }

    @Override
    protected void processYesClick() {
        // Starts from the existing subject so fields this dialog does not edit are carried over; a
        // record without a subject gets a fresh builder.
        final CertificateSubject.Builder updatedCertificateSubjectBuilder = certificateRecord.getSubject() == null
                ? new CertificateSubject.Builder() : certificateRecord.getSubject().toBuilder();
        List<DelegationSubject> restrictions = Lists.newArrayList();
        List<CertificateRestrictionScopeWidget> subjectRestrictionWidgets =
                scopeContainer.getCellEntriesAsWidgets(ScopeKey.SUBJECT_RESTRICTION);
        if (subjectRestrictionWidgets != null) {
            for (CertificateRestrictionScopeWidget subjectRestriction : subjectRestrictionWidgets) {
                DelegationSubject scopeEntry = ((SubjectRestrictionWidget) subjectRestriction)
                        .getDelegationSubject();
                // Entries whose getDelegationSubject is null or lacks a main restriction are
                // dropped without any message.
                if (scopeEntry != null && scopeEntry.hasMainRestriction()) {
                    restrictions.add(scopeEntry);
                }
            }
        }
        // An empty list is written as null rather than as an empty list.
        if (!restrictions.isEmpty()) {
            updatedCertificateSubjectBuilder.restrictToSubjects(restrictions);
        } else {
            updatedCertificateSubjectBuilder.restrictToSubjects(null);
        }
        
        String errorMsg = null;
        List<CertificateRestrictionScopeWidget> hostRestrictionWidgets =
                scopeContainer.getCellEntriesAsWidgets(ScopeKey.HOST_RESTRICTION);
        // If the container returns null for the host cell, restrictToHosts keeps the value copied
        // from the existing subject.
        if (hostRestrictionWidgets != null) {
            // A set drops duplicate hosts, so two entries with the same address give one item. The
            // list order follows the hash set, not the row order.
            Set<String> hostRestrictions = Sets.newHashSet();
            for (CertificateRestrictionScopeWidget hostRestriction : hostRestrictionWidgets) {

                HostRestrictionWidget host = (HostRestrictionWidget) hostRestriction;

                // The first invalid entry stops the loop and its message becomes the error; later
                // entries are not checked.
                ValidationResult result = host.validateAndGetMessage();
                if (!result.isValid()) {
                    errorMsg = result.getInvalidMessage();
                    break;
                }
                hostRestrictions.add(host.getHost());
            }
            if (!hostRestrictions.isEmpty()) {
                updatedCertificateSubjectBuilder.restrictToHosts(Lists.newArrayList(hostRestrictions));
            } else {
                updatedCertificateSubjectBuilder.restrictToHosts(null);
            }
        }

        // Only a pass with no error publishes: the serial number field is filled from the record's
        // fingerprint, observers receive the request, and then the dialog closes. On error the
        // dialog stays open with its entries unchanged.
        if (Strings.isNullOrEmpty(errorMsg)) {
            SetCertificateSubjectRequest.Builder setSubjectBuilder =
                    new SetCertificateSubjectRequest.Builder()
                            .serialNumber(certificateRecord.getFingerprint())
                            .subject(updatedCertificateSubjectBuilder.build());

            updateSubjectObservable.notifyObservers(setSubjectBuilder.build());

            hide();
        } else {
            setErrorMessage(errorMsg);
        }
    }

    @Override
    protected void processNoClick() {
        hide();
    }

    /**
     * Returns true when any subject entry claims this key code, so that entry handles the key
     * instead of the dialog. Host entries are not asked.
     */
    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        // collect Key Event Consumers depending on the children escape key consumer
        List<CertificateRestrictionScopeWidget> subjectRestrictionWidgets =
                scopeContainer.getCellEntriesAsWidgets(ScopeKey.SUBJECT_RESTRICTION);
        if (subjectRestrictionWidgets != null) {
            for (CertificateRestrictionScopeWidget i : subjectRestrictionWidgets) {
                if (((SubjectRestrictionWidget) i).isKeyEventConsumer(keyCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The container-updated observer re-centers the dialog whenever the entry reports an update;
     * setData(null) yields an empty entry.
     */
    private SubjectRestrictionWidget createSubjectRestrictionEntryWidget(
            DelegationSubject subjectRewrite) {
        SubjectRestrictionWidget subjectRestrictionEntry =
                new SubjectRestrictionWidget(tenantResolver, volumeResolver);
        subjectRestrictionEntry.addContainerUpdatedObservable(new Observer<Void>() {

            @Override
            public void update(Void item) {
                EditCertificateSubjectRestrictionDialogBox.this.showCentered();
            }
        });
        subjectRestrictionEntry.setData(subjectRewrite);

        return subjectRestrictionEntry;
    }

    /**
     * Host entries get no update observer; null is passed here for a new blank entry.
     */
    private HostRestrictionWidget createHostRestrictionEntryWidget(String host) {
        HostRestrictionWidget hostRestriction = new HostRestrictionWidget(tenantResolver, volumeResolver);
        hostRestriction.setData(host);

        return hostRestriction;
    }

    /**
     * GWT i18n messages; each DefaultMessage is the English text used when no translation exists.
     */
    public interface WidgetMessages extends Messages {

        @Description("Item label")
        @DefaultMessage("Edit Certificate Permissions")
        String titlePanelLabelEditConfig();
        
        @Description("Item label")
        @DefaultMessage("Restricted to subjects")
        String restrictToSubjects();

        @Description("Error message")
        @DefaultMessage("Non existing certificate. No changes possible.")
        String illegalCertificate();
        
        @Description("Item label")
        @DefaultMessage("Add ")
        String add();
        
        @Description("Item label")
        @DefaultMessage("permissions")
        String subjectRestriction();
        
        @Description("Item label")
        @DefaultMessage("host restriction")
        String hostRestriction();
        
        @Description("Item label")
        @DefaultMessage("Specify access to all volumes of a specific tenant or to a single volume. "
                + "This permission may be further restricted to a specific user and/or groups, "
                + "refined with access type (read-only and non-privileged) and restricted to specific hosts.")
        String dialogMessage();
        
        @Description("Error message")
        @DefaultMessage("Current host restriction contains malformed addresses (expected: IP/subnetmask), which are not listed here and will be skipped at saving: {0}")
        String invalidHosts(String invalidHostAddresses);        
    }
    
    /**
     * ClientBundle whose CSS file, resolved relative to this package, supplies the addScopeLabel
     * class.
     */
    public interface Resources extends ClientBundle {


        @Source("../css/EditCertificateRestrictionDialogBox.css")
        Css css();

        public interface Css extends CssResource {

            public String addScopeLabel();

        }
    }
}
