/*
 * Shows the user configuration list, either as one flat list of rows or split into group widgets
 * by directory or by user type, as chosen in the group switch. Clicks on rows, groups, checkboxes
 * and menus are turned into notifications on the view's observables, which a presenter subscribes
 * to through the add...Observer methods. Checkbox and expansion state are kept outside the
 * widgets, in a ListSelection and a ListExpansion, and are copied back onto the widgets whenever
 * data arrives. setData builds widgets only when the list container is empty and otherwise
 * refreshes the existing ones. Actions chosen from the toolbar menu or a row menu go to a
 * UserConfigActionProcessor, whose results are relayed outward the same way.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.UserDirectoryResolver;
import com.peldavik.ui.webconsole.client.data.UserRepository;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.UserConfigState;
import com.peldavik.ui.webconsole.client.ui.config.users.group.UserGroup;
import com.peldavik.ui.webconsole.client.ui.config.users.group.UserGroupSwitch;
import com.peldavik.ui.webconsole.client.ui.config.users.group.UserListGroup;
import com.peldavik.ui.webconsole.client.ui.config.users.group.UserListGroupByDirectory;
import com.peldavik.ui.webconsole.client.ui.config.users.group.UserListGroupByUserType;
import com.peldavik.ui.webconsole.client.ui.config.users.menu.UserConfigActionEnabler;
import com.peldavik.ui.webconsole.client.ui.config.users.menu.UserConfigActionKeys;
import com.peldavik.ui.webconsole.client.ui.config.users.menu.UserConfigActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedResources;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListExpansion;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.SecurityConfig;
import com.peldavik.ui.webconsole.shared.configs.SetUserParameters;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserConfigViewImpl extends GenericListViewImpl implements UserConfigView {
    /**
     * GWT.create binds the message and resource interfaces declared at the end of this class to
     * their generated implementations.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        // Injects the stylesheet once per class load, so the groupSwitch class name added in the
        // constructor resolves to real rules.
        CSS.ensureInjected();
    }

    /**
     * Each observable relays one kind of event to whoever registered through the matching
     * add...Observer method; widgets and the action processor notify these, never the presenter
     * directly.
     */
    private final Observable<String> groupByObservable = Observable.createObservable();
    private final Observable<String> expandDetailsObservable = Observable.createObservable();
    private final Observable<List<String>> deleteConfigObservable = Observable.createObservable();
    private final Observable<SetUserParameters> updateConfigObservable = Observable.createObservable();
    private final Observable<SetUserParameters> createUserObservable = Observable.createObservable();
    private final Observable<AccessKeyActionRequest> accessKeyActionRequestObservable = Observable.createObservable();
    private final Observable<Void> refreshSecurityConfigObservable = Observable.createObservable();
    private final Observable<SecurityConfig> updateLifeTimeObservable = Observable.createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
    private final Observable<List<String>> collapseAllObservable = Observable.createObservable();

    /**
     * Flat-mode rows keyed by user id; filled only by renderUsers and emptied by handleViewReset.
     */
    private Map<String, UserConfigListEntry> userListEntriesMap;
    /**
     * Group widgets keyed by group id; filled only by renderGroups, so it stays empty while the
     * list is ungrouped.
     */
    private final Map<String, UserGroup> renderedGroupMap;

    // services
    private UserPrivileges userPrivileges;
    private TenantResolver tenantResolver;
    private UserDirectoryResolver directoryResolver;

    // utils
    private final ListSelection userSelection;
    /**
     * Records which groups and which user rows are expanded, and how many entries each group
     * shows.
     */
    private final ListExpansion userExpansion;

    // view
    private OptionsBox allUsersOptionsBox;
    
    // controller
    private UserConfigActionProcessor userActionProcessor;
    /**
     * Drop-down that picks the grouping; its selected value is the groupBy string the presenter
     * passes back into setData.
     */
    private UserGroupSwitch groupSwitch;

    private UserRepository userRepository;

    /**
     * Wires the action processor's outputs to this view's observables, adds the group switch and
     * the action menu to the toolbar, and reacts to privilege updates.
     */
    @Inject
    public UserConfigViewImpl(EventBus eventBus, UserPrivileges userPrivileges,
                              TenantResolver tenantResolver,
                              UserDirectoryResolver directoryResolver,
                              UserRepository userRepository) {
        super(eventBus);
        this.userPrivileges = userPrivileges;
        this.tenantResolver = tenantResolver;
        this.directoryResolver = directoryResolver;
        this.userRepository = userRepository;

        this.userSelection = new ListSelection();
        this.userExpansion = new ListExpansion();
        this.userListEntriesMap = Maps.newHashMap();
        this.renderedGroupMap = Maps.newHashMap();
        this.userActionProcessor = new UserConfigActionProcessor(tenantResolver, userPrivileges);

        userActionProcessor.addCreateUserObserver(new Observer<SetUserParameters>() {
            @Override
            public void update(SetUserParameters newUser) {
                createUserObservable.notifyObservers(newUser);
                // After a create, update, delete or access-key request the selection model is
                // cleared; the checkboxes follow on the next setData, which copies state from
                // userSelection into every row.
                userSelection.selectAll(false);
            }
        });
        userActionProcessor.addUpdateConfigObserver(new Observer<SetUserParameters>() {
            @Override
            public void update(SetUserParameters newConfig) {
                updateConfigObservable.notifyObservers(newConfig);
                userSelection.selectAll(false);
            }
        });
        userActionProcessor.addDeleteConfigObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> usersToDelete) {
                deleteConfigObservable.notifyObservers(usersToDelete);
                userSelection.selectAll(false);
            }
        });
        userActionProcessor.addRequestAccessKeyActionObserver(new Observer<AccessKeyActionRequest>() {
            @Override
            public void update(AccessKeyActionRequest accessKeyActionRequest) {
                accessKeyActionRequestObservable.notifyObservers(accessKeyActionRequest);
                userSelection.selectAll(false);
            }
        });
        // Refresh and lifetime requests are forwarded without clearing the selection, unlike the
        // four actions above.
        userActionProcessor.addRefreshSecurityConfigObserver(new Observer<Void>() {
            @Override
            public void update(Void dummy) {
                refreshSecurityConfigObservable.notifyObservers(dummy);
            }
        });
        userActionProcessor.addUpdateLifeTime(new Observer<SecurityConfig>() {
            @Override
            public void update(SecurityConfig config) {
                updateLifeTimeObservable.notifyObservers(config);
            }
        });

        this.groupSwitch = new UserGroupSwitch();
        groupSwitch.addStyleName(SharedResources.CSS.groupSwitch());
        groupSwitch.addStyleName(CSS.groupSwitch());
        groupSwitch.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent changeEvent) {
                // The new grouping goes out as a string; the list itself is rebuilt only when the
                // presenter calls setData again.
                groupByObservable.notifyObservers(groupSwitch.getSelectedValueAsString());
                groupSwitch.setFocus(false);
            }
        });
        super.addToolsWidget(groupSwitch);

        final ActionMenu userMenu = createUserActionMenu();
        userMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> menuKeyValueChangeEvent) {
                // A toolbar menu action is applied to the ids currently held in the selection
                // model, not to what the widgets display.
                userActionProcessor.processAction(menuKeyValueChangeEvent.getValue(), userSelection.getSelection());
            }
        });
        super.addToolsWidget(userMenu);

        // Uses allUsersOptionsBox, so the header must have been generated, which creates that box,
        // before this event is fired.
        eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
            @Override
            public void onSet(UserPrivilegesSetEvent event) {
                // Full access shows the action menu and enables the select-all box, while full or
                // read-only access is enough to enable the collapse button.
                userMenu.setVisible(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.USER_CONFIG,
                        UserPrivileges.AccessType.FULL));
                allUsersOptionsBox.enableSelectionBox(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.USER_CONFIG,
                        UserPrivileges.AccessType.FULL));
                allUsersOptionsBox.enableExpandButton(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.USER_CONFIG,
                        UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY));
            }
        });
    }

    /**
     * Each add... method only registers on the matching observable and returns its registration,
     * so a caller can unsubscribe.
     */
    @Override public HandlerRegistration addExpandDetailsObserver(Observer<String> expandDetailsObserver) {
        return expandDetailsObservable.registerObserver(expandDetailsObserver);
    }

    @Override public HandlerRegistration addCreateUserObserver(Observer<SetUserParameters> createUserObserver) {
        return createUserObservable.registerObserver(createUserObserver);
    }

    @Override public HandlerRegistration addDeleteConfigObserver(Observer<List<String>> deleteConfigObserver) {
        return deleteConfigObservable.registerObserver(deleteConfigObserver);
    }

    @Override public HandlerRegistration addUpdateConfigObserver(Observer<SetUserParameters> updateConfigObserver) {
        return updateConfigObservable.registerObserver(updateConfigObserver);
    }

    @Override public HandlerRegistration addRequestAccessKeyActionObserver(Observer<AccessKeyActionRequest> accessKeyActionRequestObserver) {
        return accessKeyActionRequestObservable.registerObserver(accessKeyActionRequestObserver);
    }

    @Override public HandlerRegistration addRefreshSecurityConfigObserver(Observer<Void> refreshSecurityConfigObserver) {
        return refreshSecurityConfigObservable.registerObserver(refreshSecurityConfigObserver);
    }

    @Override public HandlerRegistration addUpdateLifeTime(Observer<SecurityConfig> updateLifeTimeObserver) {
        return updateLifeTimeObservable.registerObserver(updateLifeTimeObserver);
    }

    @Override public HandlerRegistration addGroupByObserver(Observer<String> groupByObserver) {
        return groupByObservable.registerObserver(groupByObserver);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> target) {
        return goToTargetObservable.registerObserver(target);
    }

    @Override
    public HandlerRegistration addExpandGroupObserver(Observer<List<String>> expandGroupsObserver) {
        return expandGroupObservable.registerObserver(expandGroupsObserver);
    }

    @Override
    public HandlerRegistration addCollapseAllObserver(Observer<List<String>> collapseAllObserver) {
        return collapseAllObservable.registerObserver(collapseAllObserver);
    }

    /**
     * Example of the grouping step: users a and b with group id X and user c with group id Y give
     * groupToIds {X:{a,b}, Y:{c}} and groups {X,Y}. A null group id is kept in both collections
     * here, while renderGroups skips such users, so they count for selection but get no group
     * widget.
     */
    @Override public void setData(List<UserConfiguration> users, String groupBy, Map<String, Integer> expandedGroups) {
        // The switch is set first because the group type and isGrouped below are both read back
        // from it.
        groupSwitch.setSelectedValue(groupBy);
        final UserConfiguration.UserGroupType groupType = groupSwitch.getSelectedUserGroupType();
        Map<String, Set<String>> groupToIds = new HashMap<>();
        Set<String> groups = new HashSet<>();
        for (UserConfiguration user : users) {
            String id = user.extractGroupIdByGroupType(groupType);
            groups.add(id);
            Set<String> userIds = groupToIds.get(id);
            if(userIds == null) {
                userIds = new HashSet<>();
                groupToIds.put(id, userIds);
            }
            userIds.add(user.getId());
        }
        // Selection and expansion are reset from this data on every call, before any widget is
        // touched, so the states copied onto widgets below match the current user list.
        userSelection.setData(Collections.unmodifiableMap(groupToIds));
        userExpansion.setData(Collections.unmodifiableSet(groups), expandedGroups);
        allUsersOptionsBox.setSelectionBoxValue(userSelection.getAllState());

        // Widgets are built only when the container is empty, that is on the first call or after a
        // reset; on later calls users that had no widget at build time get none and are skipped by
        // the update loops.
        if (super.listContainerIsEmpty()) {
            // With no users a single label is shown, and the method returns before the update
            // loops and before the action processor receives data.
            if(users.isEmpty()){
                super.addListWidget(new Label(MESSAGES.noUsers()));
                return;
            }

            if(groupSwitch.isGrouped()) {
                renderGroups(groupType, users);
            } else {
                renderUsers(users);
            }
        }
        // Second phase: copies expansion, selection and user data onto whichever widgets exist,
        // whether just built or kept from an earlier call.
        switch (groupType) {
            case DIRECTORY:
            case USER_TYPE:
                for(Map.Entry<String,UserGroup> groupEntry:renderedGroupMap.entrySet()) {
                    // The group opens to the entry count ListExpansion keeps for it; the returned
                    // flag is written back so the expansion model agrees with what the panel
                    // actually did.
                    final boolean groupPanelExpanded = groupEntry.getValue()
                            .setGroupPanelExpanded(userExpansion.determineNumberOfEntriesToShowInGroup(
                                    groupEntry.getKey()));
                    userExpansion.setExpandedGroup(groupType.name(), groupEntry.getKey(),
                            groupPanelExpanded);
                    // Recomputed inside the loop, so only the value after the last group counts;
                    // it is true when any group or item of this grouping is expanded.
                    allUsersOptionsBox
                            .setExpandButtonValue(userExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
                    groupEntry.getValue().setGroupSelected(userSelection.getGroupState(groupEntry.getKey()));
                }
                for (UserConfiguration user : users) {
                    if (user == null) continue;
                    // Users whose group has no rendered widget, such as ones with a null group id,
                    // are passed over.
                    UserGroup userGroup = renderedGroupMap.get(user.extractGroupIdByGroupType(groupType));
                    if (userGroup != null) {
                        userGroup.setData(user);
                        userGroup.setItemSelected(user.getId(), userSelection.isItemSelected(user.getId()));
                    }
                }
                break;
            case NONE:
                // update list entries
                for (UserConfiguration user : users) {
                    // Only users that already own a row are updated; no new rows are added here.
                    if (user == null || ! userListEntriesMap.containsKey(user.getId())) continue;
                    userListEntriesMap.get(user.getId()).setData(user);
                    userListEntriesMap.get(user.getId()).setSelected(userSelection.isItemSelected(user.getId()));
                }
                break;
            default:
                throw new IllegalStateException("Unknown user group type: " + groupType);
        }
        //Update the controller ,the menu
        userActionProcessor.setProcessor(userRepository.getCompleteDataMap(groupType));
    }

    /**
     * Takes the set of user ids whose detail panels should be open; each id not in the set is
     * collapsed.
     */
    @Override public void setDetails(Set<String> users) {

        // add to userExpansion and all elements use methods
        userExpansion.setExpandedItems(users);

        final UserConfiguration.UserGroupType groupType = groupSwitch.getSelectedUserGroupType();
        switch (groupType) {
            case DIRECTORY:
            case USER_TYPE:
                for(Map.Entry<String,UserGroup> entry: renderedGroupMap.entrySet()) {
                    // Each group receives the whole set and is left to pick out its own members.
                    if (entry.getValue() == null) continue;
                    entry.getValue().setDetails(users);
                }
                allUsersOptionsBox.setExpandButtonValue(
                        userExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
                break;
            case NONE:
                // The complete data map supplies the configuration for each expanded row; a row
                // whose id is missing from it gets a null detail config.
                Map<String, UserConfiguration> configMap = userRepository.getCompleteDataMap(groupType);

                for (Map.Entry<String, UserConfigListEntry> entry : userListEntriesMap.entrySet()) {
                    if (entry.getValue() == null) continue;
                    if (users.contains(entry.getKey())) {
                        entry.getValue().setExpanded(true);
                        entry.getValue().setDetails(configMap.get(entry.getKey()));
                    } else {
                        entry.getValue().setExpanded(false);
                    }
                }
                // In flat mode only item expansion matters for the collapse button, while grouped
                // mode also counts expanded groups.
                allUsersOptionsBox.setExpandButtonValue(userExpansion.isAnyItemExpanded());
                break;
            default:
                throw new IllegalStateException("Unknown alert group type: " + groupType);
        }

    }

    /**
     * Both setters only pass data on to the action processor, which owns the dialogs for these
     * actions.
     */
    @Override public void setAccessKeyCreated(AccessKeyCredentials credentials) {
        userActionProcessor.setAccessKeyCreated(credentials);
    }

    @Override public void setSecurityConfig(SecurityConfig security) {
        userActionProcessor.setSecurityConfig(security);
    }

    /**
     * Builds the column header; the first cell carries the select-all and collapse-all box, and
     * the numbers are column widths in the units ListTabHeaderBuilder uses.
     */
    @Override
    protected ListTabHeader generateListHeader() {
        // Building the header runs createAllUsersOptionBox, which assigns allUsersOptionsBox, so
        // every later use of that field depends on this method having run.
        ListTabHeader header = new ListTabHeaderBuilder()
                // select all / collapse all box
                .addCell("", 91, createAllUsersOptionBox())
                // user id
                .addCell(MESSAGES.titlePanelLabelUserId(), 403, new HeaderSortState.Builder()
                        .sortKey(UserConfigState.SORTBY_NAME.getSortKey())
                        .isActive(UserConfigState.SORTBY_NAME == UserConfigState.DEFAULT_SORT)
                        .isAscending(UserConfigState.SORTBY_NAME.isAscending())
                        .build())
                // user role
                .addCell(MESSAGES.titlePaneUserRole(), 255, new HeaderSortState.Builder()
                        .sortKey(UserConfigState.SORTBY_FIRST_ROLE.getSortKey())
                        .isActive(UserConfigState.SORTBY_FIRST_ROLE == UserConfigState.DEFAULT_SORT)
                        .isAscending(UserConfigState.SORTBY_FIRST_ROLE.isAscending())
                        .build())
                // tenant admin
                .addCell(MESSAGES.titlePanelLabelTenantAdmin(), 275)
                // tenant member
                .addCell(MESSAGES.titlePanelLabelTenantMember(), 275)
                // last login
                .addCell(MESSAGES.titlePanelLabelLastLogin(), 200)
                .createTableHeader();

        return header;
    }

    /**
     * Forgets all row and group widgets so lookups in setData, setDetails and setAllSelected no
     * longer reach them, and the next setData rebuilds against an empty map.
     */
    @Override
    protected void handleViewReset() {
        userListEntriesMap.clear();
        this.renderedGroupMap.clear();
    }

    /**
     * Sets every checkbox in the model first, then pushes the same state onto group headers, their
     * items, flat rows and the select-all box.
     */
    @Override
    protected void setAllSelected(boolean selection) {
        userSelection.selectAll(selection);
        if(groupSwitch.isGrouped()) {
            for (UserGroup group:renderedGroupMap.values()) {
                group.setGroupSelected(CheckboxState.parse(selection));
                // Each item is read back from the model instead of taking the raw flag, so the
                // shown state follows whatever ListSelection computed.
                for (UserConfiguration user : group.getUsers()) {
                    group.setItemSelected(user.getId(), userSelection.isItemSelected(user.getId()));
                }
            }
        }
        // Runs in both modes; it changes nothing when no flat rows were rendered.
        for(Map.Entry<String, UserConfigListEntry> entry:userListEntriesMap.entrySet()) {
            entry.getValue().setSelected(selection);
        }
        allUsersOptionsBox.setSelectionBoxValue(CheckboxState.parse(selection));
    }

    @Override
    protected String filterHelpText() {
        return UserFilter.MESSAGES.filterHelpText();
    }

    /**
     * Creates one group widget per distinct non-null group id, built from the first user met with
     * that id, then adds every user to its group in list order. Example: ids X, X, Y create two
     * widgets, X holding two users and Y one.
     */
    private void renderGroups(UserConfiguration.UserGroupType type, List<UserConfiguration> users) {
        for (UserConfiguration user : users) {
            String id = user.extractGroupIdByGroupType(type);
            if (id == null) continue;
            UserGroup group = renderedGroupMap.get(id);
            if (group == null) {
                switch (type) {
                    case DIRECTORY:
                        UserListGroupByDirectory directoryGroup = new UserListGroupByDirectory(id,
                                user.getAccountType(), null, tenantResolver, directoryResolver, userPrivileges);
                        // Observers are attached before the widget is added to the list, so no
                        // event from a visible group can go unhandled.
                        addGroupObservers(type, directoryGroup);
                        super.addListWidget(directoryGroup);
                        group = directoryGroup;
                        break;
                    case USER_TYPE:
                        UserListGroupByUserType userTypeGroup = new UserListGroupByUserType(id, user.getUserType(),
                                null, tenantResolver, directoryResolver, userPrivileges);
                        addGroupObservers(type, userTypeGroup);
                        super.addListWidget(userTypeGroup);
                        group = userTypeGroup;
                        break;
                    case NONE:
                        break;
                    default:
                        throw new IllegalStateException("Unknown user group type: " + type.name());
                }
                this.renderedGroupMap.put(id, group);
            }
            group.addUser(user);
        }
    }

    /**
     * Connects one group widget to the shared selection and expansion models and to the view's
     * outward observables; the same groupEntry reference is captured by every closure.
     */
    private void addGroupObservers(final UserConfiguration.UserGroupType groupType, final UserListGroup groupEntry) {
        groupEntry.addGroupSelectedObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                // After the model changes, group, overall and per-item states are all read back,
                // so any mixed state ListSelection works out is shown consistently.
                userSelection.selectGroup(groupEntry.getGroupId(), value);
                groupEntry.setGroupSelected(userSelection.getGroupState(groupEntry.getGroupId()));
                allUsersOptionsBox.setSelectionBoxValue(userSelection.getAllState());
                for (UserConfiguration user: groupEntry.getUsers()) {
                    groupEntry.setItemSelected(user.getId(), userSelection.isItemSelected(user.getId()));
                }
            }
        });

        groupEntry.addExpandGroupPanelObserver(new Observer<Integer>() {
            @Override
            public void update(Integer numberOfVisibleEntries) {
                //update the ListExpansion data
                userExpansion.setExpandedGroup(groupType.name(), groupEntry.getGroupId(), numberOfVisibleEntries > 0);
                // Records how far this group departs from its default line count, and the
                // presenter then receives the full list of groups not in their default state.
                userExpansion.updateNonDefaultStateGroupMapEntry(groupType.name(),groupEntry.getGroupId(),
                        groupEntry.getDefaultLinesNumber(),numberOfVisibleEntries);
                expandGroupObservable.notifyObservers(userExpansion.getNonDefaultStateGroups());
            }
        });

        groupEntry.addUserSelected(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean value) {
                userSelection.selectItem(value.getId(),value.getValue());
                // The group is looked up in renderedGroupMap by its own id; it was stored there by
                // renderGroups right after this method attached the observers.
                renderedGroupMap.get(groupEntry.getGroupId()).
                        setGroupSelected(userSelection.getGroupState(groupEntry.getGroupId()));
                allUsersOptionsBox.setSelectionBoxValue(userSelection.getAllState());
            }
        });
        groupEntry.addUserExpandObserver(new Observer<String>() {
            @Override
            public void update(String userId) {
                expandDetailsObservable.notifyObservers(userId);
            }
        });

        groupEntry.addRequestAccessKeyActionObserver(new Observer<AccessKeyActionRequest>() {
            @Override
            public void update(AccessKeyActionRequest request) {
                accessKeyActionRequestObservable.notifyObservers(request);
            }
        });

        groupEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });

        groupEntry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean flag) {
                // Passes the menu-open flag to the inherited holdRefreshListObservable; flat rows
                // do the same.
                holdRefreshListObservable.notifyObservers(flag);
            }
        });

        groupEntry.addUserMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {
            @Override
            public void update(IdAndValue<MenuKey> id) {
                // A row menu action is applied to that single user id, independent of the checkbox
                // selection.
                userActionProcessor.processAction(id.getValue(), id.getId());
            }
        });
    }

    /**
     * Puts one row per user, in list order, into a single new container and records each row in
     * userListEntriesMap under the user's id.
     */
    private void renderUsers(List<UserConfiguration> users) {
        final FlowPanel ungroupedContainer = new FlowPanel();
        ungroupedContainer.addStyleName(APPStyle.getCss().ungroupedContainer());

        super.addListWidget(ungroupedContainer);
        boolean backgroundColorSwitch = false;

        for(int i = 0; i < users.size(); i++) {
            // Each closure below captures the user of its own row, so expand and menu actions
            // report that row's id.
            final UserConfiguration userConfig = users.get(i);
            final UserConfigListEntry listEntry = new UserConfigListEntry(userPrivileges, tenantResolver,
                    directoryResolver);
            userListEntriesMap.put(userConfig.getId(), listEntry);
            ungroupedContainer.add(listEntry);
            // alternate row color
            listEntry.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), ! backgroundColorSwitch);
            listEntry.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), backgroundColorSwitch);
            backgroundColorSwitch = ! backgroundColorSwitch;

            listEntry.addExpandObserver(new Observer<Void>() {
                @Override
                public void update(Void aVoid) {
                    expandDetailsObservable.notifyObservers(userConfig.getId());
                }
            });
            listEntry.addUserSelected(new Observer<IdAndBoolean>() {
                @Override
                public void update(IdAndBoolean value) {
                    // Flat rows have no group header to refresh, so only the model and the
                    // select-all box are updated.
                    userSelection.selectItem(value.getId(),value.getValue());
                    allUsersOptionsBox.setSelectionBoxValue(userSelection.getAllState());
                }
            });
            listEntry.addRequestAccessKeyActionObserver(new Observer<AccessKeyActionRequest>() {
                @Override
                public void update(AccessKeyActionRequest accessKeyActionRequest) {
                    accessKeyActionRequestObservable.notifyObservers(accessKeyActionRequest);
                }
            });
            listEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                @Override
                public void update(GoToTargetObserver.Target target) {
                    goToTargetObservable.notifyObservers(target);
                }
            });
            listEntry.addMenuActionObserver(new Observer<MenuKey>() {
                @Override
                public void update(MenuKey menuKey) {
                    userActionProcessor.processAction(menuKey, userConfig.getId());
                }
            });
            listEntry.addMenuOpenObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean flag) {
                    holdRefreshListObservable.notifyObservers(flag);
                }
            });
        }
    }

    /**
     * Menu entries are generated from the current selection and repository data through a
     * UserConfigActionEnabler, so each entry's enabled flag follows what is selected.
     */
    private ActionMenu createUserActionMenu() {
        return new ActionMenu(UserConfigActionProcessor.MESSAGES.user(), true) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                List<MenuEntry> entries = Lists.newArrayList();

                final UserConfigActionEnabler enabler = UserConfigActionEnabler.getEnabler(
                        userSelection.getSelection(),
                        userRepository.getCompleteDataMap(groupSwitch.getSelectedUserGroupType()), directoryResolver);

                // New is always enabled; setting a password needs exactly one selected user;
                // editing also needs that user to have built-in user metadata; delete needs any
                // selection.
                entries.add(new MenuEntry(UserConfigActionKeys.OperationTypeUserConfig.NEW,
                        UserConfigActionProcessor.MESSAGES.add() + SharedMessages.MESSAGES.elipsis(),
                        true));
                entries.add(new MenuEntry(UserConfigActionKeys.OperationTypeUserConfig.SET_BUILT_IN_USER_PASSWORD,
                        UserConfigActionProcessor.MESSAGES.setPassword() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasSingleSelection()));
                entries.add(new MenuEntry(UserConfigActionKeys.OperationTypeUserConfig.EDIT,
                        UserConfigActionProcessor.MESSAGES.edit() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasSingleSelection() && enabler.hasSingleBuiltInUserMetadataSelection()));
                entries.add(new MenuEntry(UserConfigActionKeys.OperationTypeUserConfig.DELETE,
                        UserConfigActionProcessor.MESSAGES.delete() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasSelection()));
                // Access-key entries appear only for users with the CREATE_ACCESS_KEYS feature;
                // creating a key needs one selected user, while the lifetime entry is always
                // enabled.
                if(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CREATE_ACCESS_KEYS)) {
                    entries.add(new MenuEntry(UserConfigActionKeys.OperationTypeUserConfig.CREATE_ACCESS_KEY,
                            UserConfigActionProcessor.MESSAGES.createNewAccessKey() + SharedMessages.MESSAGES.elipsis(),
                            enabler.hasSingleSelection()));
                    entries.add(new MenuEntry(UserConfigActionKeys.OperationTypeUserConfig.ACCESS_KEY_LIFIETIME,
                            UserConfigActionProcessor.MESSAGES.accessKeyLifetime() + SharedMessages.MESSAGES.elipsis(),
                            true));
                }

                return entries;
            }
        };
    }

    /**
     * Creates the header's select-all and collapse-all box, stores it in allUsersOptionsBox, and
     * returns it as the header cell widget.
     */
    private Widget createAllUsersOptionBox() {
        allUsersOptionsBox = new OptionsBox(ExpandPlusButton.Extention.COLLAPSE);
        allUsersOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());

        allUsersOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                // Checking or unchecking the box selects or clears every user through
                // setAllSelected.
                setAllSelected(value);
            }
        });
        allUsersOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
            @Override // only handling collapsing all objects don't observe the value changes
            public void update(Boolean value) {
                // A true value is ignored; only collapsing is handled here.
                if(!value) {//collapse handling
                    final UserConfiguration.UserGroupType groupType = groupSwitch.getSelectedUserGroupType();
                    // The button is forced off first, so it shows collapsed whatever the models
                    // report.
                    allUsersOptionsBox.setExpandButtonValue(false);
                    if(groupSwitch.isGrouped()) {
                        // Grouped mode collapses this grouping's groups and items and sends the
                        // presenter the list ListExpansion returns; flat mode collapses items and
                        // sends null.
                        List<String> remaining = userExpansion.collapseGroupWithItems(groupType.name());
                        collapseAllObservable.notifyObservers(remaining);
                    } else {
                        userExpansion.collapseItems();
                        collapseAllObservable.notifyObservers(null);
                    }
                }
            }
        });

        return allUsersOptionsBox;
    }

    /**
     * Column titles and the empty-list text; GWT uses each DefaultMessage text when no localized
     * text is supplied.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("User")
        @Description("Label for user id")
        String titlePanelLabelUserId();

        @DefaultMessage("E-mail")
        @Description("Label for user email")
        String titlePanelLabelEmail();

        @DefaultMessage("Expires at")
        @Description("Label for user email")
        String titlePanelLabelExpire();

        @DefaultMessage("no users")
        @Description("Message if no users exist")
        String noUsers();

        @DefaultMessage("Admin of tenants")
        @Description("Label for tenant header")
        String titlePanelLabelTenantAdmin();

        @DefaultMessage("Member of tenants")
        @Description("Label for tenant header")
        String titlePanelLabelTenantMember();

        @DefaultMessage("User role")
        @Description("Label for role header")
        String titlePaneUserRole();

        @DefaultMessage("Last login")
        @Description("Label for header")
        String titlePanelLabelLastLogin();

    }

    /**
     * Stylesheet bundle for this view; its groupSwitch class is added alongside the shared
     * groupSwitch style in the constructor.
     */
    public interface Resources extends ClientBundle {
        interface Css extends CssResource {
            String groupSwitch();
        }

        @Source("css/UserConfigViewImpl.css")
        Css css();

    }
}
