/*
 * Shows one row for each policy name that appears both in the list passed to setupAddPolicyList
 * and in the set given at construction. Rows keep the order of that list. Each row holds a
 * human-readable label and an "add" label. Clicking "add" passes that row's PolicyName to every
 * observer registered through addPolicyAddObserver. setupAddPolicyList can be called again at any
 * time: it clears and rebuilds all rows.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyName;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class AddPolicyListWidget extends Composite {

    /**
     * Carries the clicked policy name from the "add" labels to the observers registered through
     * addPolicyAddObserver.
     */
    private final Observable<PolicyName> policyAddObservable = Observable.createObservable();
    private FlowPanel container;
    /**
     * Acts as an allow-list: a name passed to setupAddPolicyList gets a row only if it is in this
     * set.
     */
    private Set<PolicyName> policyNamesSet;

    public AddPolicyListWidget(@Nonnull Set<PolicyName> policyNamesSet) {
        this.policyNamesSet = policyNamesSet;
        container = new FlowPanel();
        initWidget(container);
    }

    public HandlerRegistration addPolicyAddObserver(Observer<PolicyName> observer) {
        return policyAddObservable.registerObserver(observer);
    }

    public void setupAddPolicyList(List<PolicyName> availablePolicyNames) {
        // Clearing first makes repeated calls replace the rows rather than append duplicates.
        container.clear();
        for (PolicyName policyName : availablePolicyNames) {
            // A name missing from the set is skipped, so an empty set always yields an empty list.
            if (!policyNamesSet.contains(policyName)) {
                continue;
            }
            container.add(createAddPolicyEntry(policyName));
        }
    }

    private Widget createAddPolicyEntry(PolicyName policyName) {
        // Each entry is a one-row table: column 0 is the label at a fixed 227 px width, so the
        // "add" links line up; column 1 is the clickable "add".
        FlexTableExtended policyTable = new FlexTableExtended(0);
        policyTable.setWidget(0, 0, new Label(
                PolicyUtils.convertPolicyNameToHumanReadable(policyName)));
        policyTable.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label12_16_M());
        policyTable.getCellFormatter().getElement(0, 0).getStyle().setWidth(
                227, Style.Unit.PX);

        Label addLabel = new Label("add");
        addLabel.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // The anonymous handler captures this row's policyName, so each click reports its
                // own row's name.
                policyAddObservable.notifyObservers(policyName);
            }
        });
        policyTable.setWidget(0, 1, addLabel);
        policyTable.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label12_16_R());
        policyTable.getCellFormatter().getElement(0, 1).getStyle().setPaddingLeft(7, Style.Unit.PX);
        policyTable.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().clickableLabel());
        return policyTable;
    }
}
