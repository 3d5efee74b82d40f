/*
 * Holds the data for one user directory: its id, display name, metadata source and disabled flag.
 * Every field is set once in the constructor and only has a getter, so an instance does not change
 * after creation. LinkedUserAccountsTable reads the source to fill its metadata column.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

public class UserDirectory {
    
    /**
     * For LDAP and OIDC, EXTERNAL and PELDAVIK setups are told apart, and each gets its own display
     * label.
     */
    public enum MetadataSource {
        LOCAL_DATABASE,
        
        LDAP_EXTERNAL_SETUP,
        LDAP_PELDAVIK_SETUP,
        
        OIDC_EXTERNAL_SETUP,
        OIDC_PELDAVIK_SETUP,
        
        KEYSTONE
    }
    
    private String directoryId;
    private String directoryName;
    private MetadataSource source;
    private boolean isDisabled;
    
    public UserDirectory(String directoryId, String directoryName, MetadataSource source, boolean isDisabled) {
        this.directoryId = directoryId;
        this.directoryName = directoryName;
        this.source = source;
        this.isDisabled = isDisabled;
    }
    
    public String getDirectoryId() {
        return directoryId;
    }
    
    public String getDirectoryName() {
        return directoryName;
    }
    
    public MetadataSource getSource() {
        return source;
    }
    
    public boolean isDisabled() {
        return isDisabled;
    }
}
