/*
 * Turns stored group-to-role mappings, each holding several groups, into one editable row per
 * group, and turns the rows back into mappings. setData flattens every mapping into rows through
 * addEntry, which keeps the entries list and entriesPanel in step. getMapping walks the entries
 * list and merges rows that share a role and tenant into one mapping again. Adding, editing or
 * removing a row notifies the change-entries observers. The readOnly flag stored by setData is
 * read by addEntry, so it has to be set before any rows are built.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory.grouprolemap;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiRole;
import com.peldavik.ui.webconsole.client.UserUtils;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.shared.configs.GroupsToAttributesMapping;
import com.peldavik.ui.webconsole.shared.login.UserRole;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Edits which directory groups give their members which role in the web console: one row per
 * group with its role (and tenant for tenant roles), rows added with a button and removed by
 * their delete label. Any change is reported to the change-entries observers.
 */
public class GroupToRoleMappingEditPanel extends Composite {

  /**
   * Every notification in this class passes true.
   */
  private final Observable<Boolean> changeEntriesObservable = Observable.createObservable();
  private final TenantResolver tenantResolver;
  private final FlowPanel entriesPanel = new FlowPanel();
  private final Button addButton = new Button("Add group mapping");
  /**
   * Rows in display order. getMapping, isValid and setEnabled read this list rather than the
   * panel, so it must hold exactly the widgets shown in entriesPanel.
   */
  private final List<GroupToRoleMappingEntryWidget> entries = new ArrayList<>();
  private boolean readOnly;

  public GroupToRoleMappingEditPanel(TenantResolver tenantResolver) {
    this.tenantResolver = tenantResolver;
    addButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Adds a blank row and focuses it, and reports the change before the user has typed
        // anything.
        addEntry(null).setDefaultFocus();
        changeEntriesObservable.notifyObservers(true);
      }
    });
    FlowPanel panel = new FlowPanel();
    panel.add(entriesPanel);
    panel.add(addButton);
    initWidget(panel);
  }

  public HandlerRegistration addChangeEntriesObserver(Observer<Boolean> observer) {
    return changeEntriesObservable.registerObserver(observer);
  }

  /**
   * Shows one row per group of the mappings; null shows none.
   */
  public void setData(@Nullable List<GroupsToAttributesMapping> mappings, boolean readOnly) {
    this.readOnly = readOnly;
    // Clears both the list and the panel, so a second call replaces the rows instead of appending
    // to them.
    entries.clear();
    entriesPanel.clear();
    addButton.setVisible(!readOnly);
    if (mappings == null) {
      return;
    }
    for (GroupsToAttributesMapping mapping : mappings) {
      UiRole role = UserUtils.convertToUiRole(mapping.getRole(), mapping.getAdminOfTenantId(),
          mapping.getMemberOfTenantId());
      // Only the two tenant roles carry a tenant; a row with any other role gets a null tenant.
      String tenantId = role == UiRole.TENANT_ADMIN ? mapping.getAdminOfTenantId()
          : role == UiRole.TENANT_MEMBER ? mapping.getMemberOfTenantId() : null;
      // A mapping with groups a and b becomes two rows with the same role and tenant. A mapping
      // whose groups are null yields no row.
      if (mapping.getGroups() != null) {
        for (String group : mapping.getGroups()) {
          addEntry(new SingleGroupToAttributesMapping(group, role, tenantId));
        }
      }
    }
  }

  /**
   * The rows as mappings, the groups of rows with the same role and tenant together.
   */
  public List<GroupsToAttributesMapping> getMapping() {
    // Insertion-ordered, so mappings come out in the order their first row appears. Example: rows
    // g1 TENANT_ADMIN t1, g2 TENANT_MEMBER t2 and g3 TENANT_ADMIN t1 give the keys TENANT_ADMIN/t1
    // and TENANT_MEMBER/t2. That yields two mappings, and the first holds groups g1 and g3.
    Map<String, GroupsToAttributesMapping.Builder> builders = new LinkedHashMap<>();
    for (GroupToRoleMappingEntryWidget entry : entries) {
      SingleGroupToAttributesMapping single = entry.getGroupToRoleMapping();
      UiRole role = single.getRole();
      // A null tenant becomes the text null inside the key, so all rows of one non-tenant role
      // share a single key.
      String key = role.name() + "/" + single.getTenantId();
      GroupsToAttributesMapping.Builder builder = builders.get(key);
      if (builder == null) {
        UserRole userRole = UserUtils.convertFromUiRole(role);
        builder = new GroupsToAttributesMapping.Builder()
            .role(userRole == null ? UserRole.UNPRIVILEGED_USER : userRole);
        // The tenant is taken from the first row of a key; the key already includes the tenant, so
        // every later row of that key has the same one.
        if (role == UiRole.TENANT_ADMIN) {
          builder.adminOfTenantId(single.getTenantId());
        } else if (role == UiRole.TENANT_MEMBER) {
          builder.memberOfTenantId(single.getTenantId());
        }
        builders.put(key, builder);
      }
      builder.addGroup(single.getGroup());
    }
    List<GroupsToAttributesMapping> mappings = new ArrayList<>();
    for (GroupsToAttributesMapping.Builder builder : builders.values()) {
      mappings.add(builder.build());
    }
    return mappings;
  }

  /**
   * Checks every row; the first invalid one gets the focus.
   */
  public boolean isValid() {
    // Returns at the first invalid row, so the rows after it are not checked.
    for (GroupToRoleMappingEntryWidget entry : entries) {
      if (!entry.isValid()) {
        return false;
      }
    }
    return true;
  }

  public void setEnabled(boolean enabled) {
    for (GroupToRoleMappingEntryWidget entry : entries) {
      entry.setEnabled(enabled);
    }
    addButton.setEnabled(enabled);
  }

  private GroupToRoleMappingEntryWidget addEntry(
      @Nullable SingleGroupToAttributesMapping mapping) {
    // The new row takes the panel's readOnly flag as it stands at creation time.
    final GroupToRoleMappingEntryWidget entry =
        new GroupToRoleMappingEntryWidget(tenantResolver, readOnly);
    entry.setData(mapping);
    entry.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        changeEntriesObservable.notifyObservers(true);
      }
    });
    // Because entry is final, this observer removes exactly its own row from both the list and the
    // panel, which keeps the two aligned.
    entry.addRemoveClickObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        entries.remove(entry);
        entriesPanel.remove(entry);
        changeEntriesObservable.notifyObservers(true);
      }
    });
    // Appended to the list and the panel in the same order, so setData shows the rows in their
    // stored order.
    entries.add(entry);
    entriesPanel.add(entry);
    return entry;
  }
}
