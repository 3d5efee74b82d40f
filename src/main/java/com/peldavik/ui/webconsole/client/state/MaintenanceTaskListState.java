/*
 * Task list place for maintenance tasks that differs from its TaskListState parent only in the
 * memory key it reports, "taskList-state"; its tokenizer restores a state from the token through
 * parse and writes it back with toString.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;

public class MaintenanceTaskListState extends TaskListState {
    private static final String MEMORY_KEY = "taskList-state";

    public static class Tokenizer implements PlaceTokenizer<MaintenanceTaskListState> {
        @Override
        public MaintenanceTaskListState getPlace(String token) {
            final MaintenanceTaskListState state = new MaintenanceTaskListState();
            state.parse(token);
            return state;
        }

        @Override
        public String getToken(MaintenanceTaskListState place) {
            return place.toString();
        }
    }

    public MaintenanceTaskListState() {
        super();
    }

    public  MaintenanceTaskListState(MaintenanceTaskListState from) {
        super(from);
    }

    @Override
    protected String getMemoryKey() {
        return MEMORY_KEY;
    }

}
