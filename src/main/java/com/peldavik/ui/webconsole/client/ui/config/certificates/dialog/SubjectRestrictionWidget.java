/*
 * Shows a SubjectRestrictionEntry as the value of a restriction row titled Permissions. The entry
 * is created in createValueWidget, and setData, getDelegationSubject and isKeyEventConsumer pass
 * straight through to it, so they need that method to have run first. Update notifications from
 * the entry are re-fired to this widget's own observers.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.shared.certificates.DelegationSubject;

public class SubjectRestrictionWidget extends CertificateRestrictionScopeWidget {
    /**
     * Re-fires each update from the entry; callers register through addContainerUpdatedObservable.
     */
    private final Observable<Void> containerUpdatedObservable = Observable.createObservable();

    /**
     * Assigned only in createValueWidget; null until that method has run.
     */
    private SubjectRestrictionEntry entry;

    public SubjectRestrictionWidget(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
        super(tenantResolver, volumeResolver, false);
    }


    public HandlerRegistration addContainerUpdatedObservable(Observer<Void> observer) {
        return containerUpdatedObservable.registerObserver(observer);
    }

    public void setData(DelegationSubject subject) {
        entry.setData(subject);
    }

    public DelegationSubject getDelegationSubject() {
        return entry.getDelegationSubject();
    }

    public boolean isKeyEventConsumer(int keyCode) {
        return entry.isKeyEventConsumer(keyCode);
    }

    @Override
    protected String defineItemName() {
        return "Permissions";
    }

    @Override
    protected Widget createValueWidget(TenantResolver tenantResolver,
            VolumeResolver volumeResolver) {
        entry = new SubjectRestrictionEntry(tenantResolver, volumeResolver);
        // The relay reads containerUpdatedObservable only when an update arrives, not when it is
        // registered.
        entry.addContainerUpdatedObservable(new Observer<Void>() {
            @Override
            public void update(Void newValue) {
                containerUpdatedObservable.notifyObservers(newValue);
            }
        });
        return entry;
    }
}
