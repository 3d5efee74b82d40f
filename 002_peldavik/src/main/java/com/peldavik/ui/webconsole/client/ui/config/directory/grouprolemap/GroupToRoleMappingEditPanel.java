package com.peldavik.ui.webconsole.client.ui.config.directory.grouprolemap;

// WIP web14
public class GroupToRoleMappingEditPanel {
}
