/*
 * A TaskListState whose only change is its own memory key, so its state is stored apart from other
 * task lists. The nested Tokenizer parses tokens into a new instance and serializes it with
 * toString. The rest of its behaviour comes from TaskListState.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.gwt.place.shared.PlaceTokenizer;

public class DataMoverListState extends TaskListState {
    private static final String MEMORY_KEY = "dataMoverList-state";

    /**
     * Allow other packages to get the class.
     */
    public static class Tokenizer   implements PlaceTokenizer<DataMoverListState>{
        @Override
        public DataMoverListState getPlace(String token) {
            DataMoverListState place = new DataMoverListState();
            place.parse(token);
            return place;
        }

        @Override
        public String getToken(DataMoverListState place) {
            return place.toString();
        }
    }

    public DataMoverListState() {}

    public DataMoverListState(DataMoverListState other) {
        super(other);
    }

    @Override
    protected String getMemoryKey() {
        // A distinct key string keeps this list's stored state from colliding with the other list
        // states' keys.
        return MEMORY_KEY;
    }

}
