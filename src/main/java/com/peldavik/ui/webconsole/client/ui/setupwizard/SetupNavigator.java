/*
 * Tracks the ordered steps of the setup wizard and the current step, and notifies observers
 * whenever the current step changes. Steps are registered in order with addNextStep. goToStep
 * either jumps to a given step or moves relative to the current one through getNavigatedStep.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.utils.Navigator;

import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.annotation.Nullable;

public class SetupNavigator {
    public enum Step {TERMS_AND_CONDITIONS, USER, SERVICE_AUTH, SMTP, LICENSE, DONE}

    private final Observable<Step> goToStepObservable = Observable.createObservable();
    /**
     * Keeps insertion order and ignores repeated adds, so a step appears once, at its first
     * position.
     */
    private LinkedHashSet<Step> setupStepSet = Sets.newLinkedHashSet();
    private Step currentStep;

    public HandlerRegistration addGoToStepObserver(Observer<Step> ob) {
        return goToStepObservable.registerObserver(ob);
    }

    public void addNextStep(Step step) {
        setupStepSet.add(step);
    }

    public LinkedHashSet<Step> getSetupSteps() {
        // Returns the live set, so changes made through it affect navigation.
        return setupStepSet;
    }

    public void goToStep(Step step) {
        currentStep = step;
        goToStepObservable.notifyObservers(currentStep);
    }

    public void goToStep(Navigator.Direction dir) {
        currentStep = getNavigatedStep(dir);
        // With no steps added, the navigated step is null, so currentStep becomes null and
        // observers receive null.
        goToStepObservable.notifyObservers(currentStep);
    }

    @Nullable
    public Step getNavigatedStep(Navigator.Direction dir) {
        LinkedList<Step> steps = Lists.newLinkedList(setupStepSet);

        if (steps.isEmpty()) {
            return null;
        }

        // indexOf gives -1 when the current step is null or not in the list; NEXT then resolves to
        // index 0, the first step.
        int currentItemIndex = steps.indexOf(currentStep);
        switch (dir) {
        case FIRST:
            return steps.getFirst();
        case LAST:
            return steps.getLast();
        case NEXT:
            // NEXT and PREV stop at the ends instead of wrapping. With steps [USER, SMTP], NEXT
            // from SMTP stays on SMTP.
            return currentItemIndex == steps.size() - 1 ? steps.getLast()
                    : steps.get(currentItemIndex + 1);
        case PREV:
            return currentItemIndex == 0 ? steps.getFirst() : steps.get(currentItemIndex - 1);
        default:
            throw new IllegalStateException("Unknown direction: " + dir);
        }
    }

    public Step getCurrentStep() {
        return currentStep;
    }
}
