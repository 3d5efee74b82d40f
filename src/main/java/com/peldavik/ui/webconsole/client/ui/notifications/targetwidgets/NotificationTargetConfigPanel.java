/*
 * Builds the notification target editor: a scopes container with one cell per target type, filled
 * with rows built by addScopeEntryWidget. setData remembers the loaded list and adds a row per
 * typed target, or falls back to setDefaults, which clears the cells and loads the default rule's
 * targets. getTargets reads the rows back into targets, dropping empty and duplicate entries.
 * hasChanges compares that result with the loaded list, or with the defaults when nothing was
 * loaded. The readOnly flag is kept so rows added later start with the same enabled state as
 * existing ones.
 */
package com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets;

import com.google.common.collect.Lists;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class NotificationTargetConfigPanel extends Composite implements HasConfigurationForm<List<NotificationTarget>> {
    /**
     * Targets of the default rule, read once when the class loads; may be null, and both
     * setDefaults and hasChanges treat null like an empty list.
     */
    @Nullable
    private final static List<NotificationTarget> DEFAULT_CONFIG = NotificationRule.getDefault().getNotificationTargets();

    /**
     * Width in pixels of every row's value widget; FIRST_COLUMN_WIDTH_PX sets the width of the
     * name label column.
     */
    private final static int WIDGET_WIDTH_PX = 312;
    private final static int FIRST_COLUMN_WIDTH_PX = 120;

    private NotificationTargetScopesContainer scopeContainer;
    /**
     * The list last passed to setData, kept as the baseline for hasChanges; null or empty means
     * the defaults are the baseline.
     */
    private List<NotificationTarget> data;
    private boolean readOnly;
    
    public NotificationTargetConfigPanel() {
        scopeContainer = new NotificationTargetScopesContainer();

        // Cells are registered in this order. EMAIL gets no count argument, the domain and audit
        // log cells get 1, and the role cell gets the number of RoleType values, the most distinct
        // role targets getTargets can keep.
        scopeContainer.addScopeCell(NotificationTarget.TargetType.EMAIL);
        scopeContainer.addScopeCell(NotificationTarget.TargetType.EMAIL_DOMAIN, 1);
        scopeContainer.addScopeCell(NotificationTarget.TargetType.EMAIL_ROLE, NotificationTarget.RoleType.values().length);
        scopeContainer.addScopeCell(NotificationTarget.TargetType.AUDIT_LOG, 1);

        initWidget(scopeContainer);
    }

    public HandlerRegistration addLimitIsReachedObserver(Observer<EnumKeyAndValue<NotificationTarget.TargetType, Boolean>> observer) {
        return scopeContainer.addLimitIsReachedObserver(observer);
    }

    /**
     * Builds the row class that matches the type, so the casts in getTargets hold for rows added
     * through here; the row is placed in its cell before it is styled and filled.
     */
    public NotificationTargetEntryWidget addScopeEntryWidget(NotificationTarget.TargetType scope, @Nullable NotificationTarget target) {
        final NotificationTargetEntryWidget returnVal;

        switch (scope) {
            case EMAIL:
                returnVal = new EmailTargetEntryWidget(FIRST_COLUMN_WIDTH_PX, WIDGET_WIDTH_PX);
                break;
            case EMAIL_DOMAIN:
                returnVal = new EmailDomainTargetEntryWidget(FIRST_COLUMN_WIDTH_PX, WIDGET_WIDTH_PX);
                break;
            case EMAIL_ROLE:
                returnVal = new UserRoleTargetEntryWidget(FIRST_COLUMN_WIDTH_PX, WIDGET_WIDTH_PX);
                break;
            case AUDIT_LOG:
                returnVal = new AuditLogTargetEntryWidget(FIRST_COLUMN_WIDTH_PX, WIDGET_WIDTH_PX);
                break;
            default:
                throw new IllegalStateException("Unknown target type: " + scope);

        }

        scopeContainer.addScopeCellEntry(scope, returnVal);

        returnVal.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
        returnVal.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        // A null target leaves the new row's controls at their initial values.
        returnVal.setData(target);
        // The row is enabled only when the panel is not read-only, matching setReadOnly.
        returnVal.setEnabled(!readOnly);
        return returnVal;
    }

    @Override
    public void setDefaults() {
        // Clearing first means that calling this twice does not stack default rows.
        scopeContainer.clearScopeCells();
        if (DEFAULT_CONFIG == null || DEFAULT_CONFIG.isEmpty()) {
            return;
        }
        for (NotificationTarget target: DEFAULT_CONFIG) {
            // Switching on a null type in addScopeEntryWidget would throw, so such targets are
            // skipped.
            if (target.getTargetType() == null) {
                continue;
            }
            addScopeEntryWidget(target.getTargetType(), target);
        }
    }

    @Override
    public void setData(List<NotificationTarget> targets) {
        // Kept even when null or empty, so that hasChanges later compares against the defaults
        // instead.
        this.data = targets;
        if (targets == null || targets.isEmpty()) {
            setDefaults();
            return;
        }
        for (NotificationTarget target: targets) {
            if (target.getTargetType() == null) {
                continue;
            }
            addScopeEntryWidget(target.getTargetType(), target);
        }
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        this.readOnly = isReadOnly;
        // Both the flag and every existing row are updated, since rows added afterwards read the
        // flag in addScopeEntryWidget.
        for (NotificationTarget.TargetType scope: scopeContainer.getScopeKeySet()) {
            final List<NotificationTargetEntryWidget> notificationTargetEntryWidgetList = scopeContainer.getCellEntriesAsWidgets(scope);
            if (notificationTargetEntryWidgetList == null) {
                continue;
            }
            for (NotificationTargetEntryWidget notificationTargetEntryWidget: notificationTargetEntryWidgetList) {
                notificationTargetEntryWidget.setEnabled(!isReadOnly);
            }
        }
    }

    @Override
    public boolean hasChanges() {
        // Set membership relies on NotificationTarget's equals and hashCode; duplicates collapse
        // before any comparison.
        final Set<NotificationTarget> targetsWithoutNull = new HashSet<>(getTargets());
        boolean isDataChanged = false;

        // With nothing loaded, the baseline is the defaults. When defaults exist, an empty editor
        // or any target outside them counts as a change: defaults {A} and rows giving {A, C}
        // report true because C is not a default. Without defaults, any target at all is a change.
        if (data == null || data.isEmpty()) {
            final boolean hasDefaultsSet = DEFAULT_CONFIG != null && !DEFAULT_CONFIG.isEmpty();

            if (hasDefaultsSet) {
                isDataChanged |= targetsWithoutNull.isEmpty();
            } else {
                isDataChanged |= !targetsWithoutNull.isEmpty();
            }

            if (hasDefaultsSet && !targetsWithoutNull.isEmpty()) {
                for (NotificationTarget notificationTarget : targetsWithoutNull) {
                    isDataChanged |= !DEFAULT_CONFIG.contains(notificationTarget);
                }
            }
            return isDataChanged;
        }

        // A size mismatch alone is a change. With equal sizes, a target missing from data decides
        // it, so data [A, B] against rows giving {A, C} reports true.
        isDataChanged |= data.size() != targetsWithoutNull.size();

        for (NotificationTarget notificationRole: targetsWithoutNull) {
            isDataChanged |= !data.contains(notificationRole);
        }
        return isDataChanged;
    }
    
    /**
     * Reads every row of every cell into a new list, in the order getScopeKeySet yields the types;
     * with no rows the list is empty.
     */
    public List<NotificationTarget> getTargets() {
        final List<NotificationTarget> targets = Lists.newArrayList();

        for (NotificationTarget.TargetType scope: scopeContainer.getScopeKeySet()) {
            final List<NotificationTargetEntryWidget> targetEntryWidgets = scopeContainer.getCellEntriesAsWidgets(scope);

            if (targetEntryWidgets == null) {
                continue;
            }

            switch(scope) {
                case EMAIL:
                    // Email rows whose address was already taken are skipped, so two rows with the
                    // same address contribute one target.
                    final Set<String> processedMail = new HashSet<>();

                    for (NotificationTargetEntryWidget notificationTargetEntryWidget: targetEntryWidgets) {
                        final NotificationTarget notificationTarget = ((EmailTargetEntryWidget) notificationTargetEntryWidget).getTarget();

                        if (notificationTarget == null ||
                                processedMail.contains(notificationTarget.getEmailAddress())) {
                            continue;
                        }
                        processedMail.add(notificationTarget.getEmailAddress());
                        targets.add(notificationTarget);
                    }
                    break;
                case EMAIL_DOMAIN:
                    // Domain rows are not deduplicated here; only empty rows are dropped.
                    for (NotificationTargetEntryWidget notificationTargetEntryWidget: targetEntryWidgets) {
                        final NotificationTarget notificationTarget = ((EmailDomainTargetEntryWidget) notificationTargetEntryWidget).getTarget();

                        if (notificationTarget == null) {
                            continue;
                        }

                        targets.add(notificationTarget);
                    }
                    break;
                case EMAIL_ROLE:
                    // Roles are deduplicated by RoleType, keeping the first row that selects each
                    // role.
                    final Set<NotificationTarget.RoleType> processedRoles = new HashSet<>();

                    for (NotificationTargetEntryWidget notificationTargetEntryWidget: targetEntryWidgets) {
                        final NotificationTarget notificationTarget = ((UserRoleTargetEntryWidget) notificationTargetEntryWidget).getTarget();

                        if (notificationTarget == null ||
                                processedRoles.contains(notificationTarget.getRoleType())) {
                            continue;
                        }

                        processedRoles.add(notificationTarget.getRoleType());
                        targets.add(notificationTarget);
                    }
                    break;
                case AUDIT_LOG:
                    // Audit log rows never return null, so each row adds one target.
                    for (NotificationTargetEntryWidget notificationTargetEntryWidget: targetEntryWidgets) {
                        targets.add(((AuditLogTargetEntryWidget) notificationTargetEntryWidget).getTarget());
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown notification target type: " + scope);
            }
        }
        return targets;
    }
}
