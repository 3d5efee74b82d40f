/*
 * Carries the starting sort settings of a header cell: the Builder collects an optional sort key
 * and nullable flags, and the constructor turns them into plain fields with defaults. The object
 * has no setters.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.header;

/**
 * State of {@link TableHeaderCellWidget}.
 */
public class HeaderSortState {
    private String sortKey;
    private boolean isAscending;
    private boolean isActive;
    
    public static class Builder {
        private String sortKey;
        /**
         * Boxed so that a flag nobody set stays null, and the constructor can tell it apart from
         * an explicit false.
         */
        private Boolean isAscending;
        private Boolean isActive;
        
        public Builder sortKey(String sortKey) {
            this.sortKey = sortKey;
            return this;
        }
        
        public Builder isAscending(Boolean isAscending) {
            this.isAscending = isAscending;
            return this;
        }
        
        public Builder isActive(Boolean isActive) {
            this.isActive = isActive;
            return this;
        }
        
        public HeaderSortState build() {
            return new HeaderSortState(this);
        }
        
    }
    
    public HeaderSortState(Builder builder) {
        this.sortKey = builder.sortKey;
        // Missing flags default to ascending and inactive. For example, new
        // Builder().sortKey("name").build() gives ascending=true and active=false. A key that was
        // never set stays null, and TableHeaderCellWidget treats that as not sortable.
        this.isAscending = (builder.isAscending == null) ? true :builder.isAscending.booleanValue();
        this.isActive = (builder.isActive == null) ? false : builder.isActive.booleanValue();
    }
    
    public String getSortKey() {
        return sortKey;
    }
    
    public boolean isActive() {
        return isActive;
    }
    
    public boolean isAscending() {
        return isAscending;
    }
    
}
