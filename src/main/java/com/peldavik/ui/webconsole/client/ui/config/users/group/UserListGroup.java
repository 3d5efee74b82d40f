/*
 * Keeps one collapsible group in the users list. Users are stored by id through addUser, and
 * setGroupPanelExpanded hands them to the base container for rendering. renderEntry records each
 * rendered row by id, so later setData, setItemSelected and setDetails calls reach only users that
 * have a row. Each row's events are re-published through this group's observables, and expand and
 * menu-action events gain the user id. The expand and selection controls in the options box
 * forward changes only when the user privileges allow them.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.group;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.UserDirectoryResolver;
import com.peldavik.ui.webconsole.client.ui.config.users.UserConfigListEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class UserListGroup extends GroupingContainer<UserConfiguration> implements UserGroup {

    private static final UserListGroup.Resources RES = GWT.create(UserListGroup.Resources.class);
    protected static final UserListGroup.Resources.Css CSS = RES.css();

    /**
     * These observables are the group's outward events. Callers subscribe through the add methods
     * below, each of which returns a registration for removing the subscription.
     */
    private final Observable<Boolean> groupSelectedObservable = Observable.createObservable();
    private final Observable<IdAndBoolean> userSelectedObservable = Observable.createObservable();
    private final Observable<String> userExpandedObservable = Observable.createObservable();
    protected final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    protected final Observable<IdAndValue<MenuKey>> menuActionObservable = Observable.createObservable();
    private final Observable<Target> goToTargetObservable = Observable.createObservable();
    private final Observable<AccessKeyActionRequest> accessKeyActionRequestObservable = Observable.createObservable();
    /**
     * Holds the rows created by renderEntry, keyed by user id; a user that has been added but not
     * yet rendered has no entry here.
     */
    private Map<String, UserConfigListEntry> userEntriesMap;
    /**
     * Holds every user of the group, keyed by id; a later user with the same id replaces the
     * earlier one.
     */
    private Map<String, UserConfiguration> userMap;
    private String groupId;
    /**
     * Null means show every user, since getDefaultLinesNumber then falls back to the user count.
     */
    private Integer defaultNumberOfEntriesToShowForGroup;
    private TenantResolver tenantResolver;
    private UserDirectoryResolver directoryResolver;

    protected OptionsBox optionsBox;

    static {
        // Injects the group stylesheet once, when the class is first loaded.
        CSS.ensureInjected();
    }

    public UserListGroup(String groupId,
                         @Nullable Integer defaultNumberOfEntriesToShowForGroup,
                         TenantResolver tenantResolver,
                         UserDirectoryResolver directoryResolver,
                         UserPrivileges userPrivileges) {
        super(Pagination.SOFT, userPrivileges);
        this.groupId = groupId;
        this.defaultNumberOfEntriesToShowForGroup = defaultNumberOfEntriesToShowForGroup;
        this.tenantResolver = tenantResolver;
        this.directoryResolver = directoryResolver;
        this.userPrivileges = userPrivileges;
        this.userEntriesMap = Maps.newHashMap();
        this.userMap = Maps.newHashMap();
    }

    public HandlerRegistration addGroupSelectedObserver(Observer<Boolean> observer) {
        return groupSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addUserSelected(Observer<IdAndBoolean> observer) {
        return userSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addUserExpandObserver(Observer<String> observer) {
        return userExpandedObservable.registerObserver(observer);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addUserMenuActionObserver(Observer<IdAndValue<MenuKey>> observer) {
        return menuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    public HandlerRegistration addRequestAccessKeyActionObserver(Observer<AccessKeyActionRequest> observer) {
        return accessKeyActionRequestObservable.registerObserver(observer);
    }

    @Override
    public void addUser(UserConfiguration user) {
        // Only stores the user; nothing is rendered until setGroupPanelExpanded runs.
        userMap.put(user.getId(), user);
    }

    public void setData(UserConfiguration user) {
        if (user == null) {
            // nothing to do
            return;
        }

        // Updates apply only to users that already have a rendered row. For any other user both
        // maps stay unchanged, so a new user must come in through addUser.
        if (userEntriesMap.get(user.getId()) != null) {
            userMap.put(user.getId(), user);
            userEntriesMap.get(user.getId()).setData(user);
        }
    }

    public void setItemSelected(String userId, boolean select) {
        UserConfigListEntry entry = userEntriesMap.get(userId);
        if (entry != null) {
            entry.setSelected(select);
        }
    }

    public void setDetails(Set<String> userIds) {
        // Each rendered row whose id is in userIds is expanded and given its user's details; every
        // other row is collapsed, so an empty set collapses all rows.
        for (Map.Entry<String, UserConfigListEntry> entry : userEntriesMap.entrySet()) {
            UserConfigListEntry userListEntry = entry.getValue();
            if (userListEntry == null) {
                continue;
            }

            if (userIds.contains(entry.getKey())) {
                userListEntry.setExpanded(true);
                userListEntry.setDetails(userMap.get(entry.getKey()));
            } else {
                userListEntry.setExpanded(false);
            }
        }
    }

    @Override
    public boolean setGroupPanelExpanded(Integer defaultNumberOfEntriesToShow) {
        // A null argument falls back to getDefaultLinesNumber. For example, with no group default
        // and 7 users it shows 7; passing 0 shows none and returns false.
        int numberOfEntries = defaultNumberOfEntriesToShow != null ?
                                 defaultNumberOfEntriesToShow :
                                 getDefaultLinesNumber();

        super.setNumberOfEntriesToShow(numberOfEntries);
        // Passes all users in the map's iteration order, which a HashMap does not fix.
        super.renderDefinedNumberOfEntries(Lists.<UserConfiguration>newArrayList(
                                                  userMap.values()),
                                           numberOfEntries,
                                           true);
        // The expand button is enabled only with expand access, and it shows as expanded whenever
        // more than zero rows were requested.
        optionsBox.enableExpandButton(hasExpandAccess());
        optionsBox.setExpandButtonValue(numberOfEntries > 0);

        return numberOfEntries > 0;
    }

    public void setGroupSelected(CheckboxState groupSelected) {
        // The selection box is enabled only with selection access, but its value is set in either
        // case.
        optionsBox.enableSelectionBox(hasSelectionAccess());
        optionsBox.setSelectionBoxValue(groupSelected);
    }

    public String getGroupId() {
        return groupId;
    }

    public Collection<UserConfiguration> getUsers() {
        // Returns the map's live values view, so callers see later additions, and removing from it
        // removes users from the group.
        return userMap.values();
    }

    public int getDefaultLinesNumber() {
        // Uses the group default when one is given, otherwise the number of users. A default of 5
        // gives 5 whatever the user count; no default with 12 users gives 12.
        return (defaultNumberOfEntriesToShowForGroup == null
                ? userMap.size()
                : defaultNumberOfEntriesToShowForGroup.intValue());
    }

    @Override
    protected Widget createOptionsBox() {
        optionsBox = new OptionsBox();
        
        // react to the expand button only with expand access
        if (hasExpandAccess()) {
            optionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean isExpanded) {
                    // Collapsing shows zero rows. Expanding uses the default line count, or the
                    // global expand default when that count is 0, as for an empty group or a group
                    // default of 0. The resulting count is then published to the base class's
                    // expand observers.
                    if (!isExpanded) {
                        setNumberOfEntriesToShow(0);
                    } else if (getDefaultLinesNumber() == 0) {
                        setNumberOfEntriesToShow(GLOBAL_DEFAULT_NUMBER_OF_ENTRIES_BY_EXPANDING);
                    } else {
                        setNumberOfEntriesToShow(getDefaultLinesNumber());
                    }

                    expandGroupPanelObservable.notifyObservers(getNumberOfEntriesToShow());
                }
            });
        }
        
        // Without selection access, select box changes are not forwarded, so the group selection
        // observers never fire.
        if (hasSelectionAccess()) {
            optionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean arg) {
                    groupSelectedObservable.notifyObservers(arg);
                }
            });
        }
        
        return optionsBox;
    }

    @Override
    protected Widget createGroupRow() {
        return new FlowPanel();
    }

    @Override
    protected Widget renderEntry(final UserConfiguration user) {
        // Builds a row for one user and forwards its events. Selection, go-to-target, menu-open
        // and access-key events pass through unchanged, while expand and menu-action events carry
        // the user id captured from the final parameter.
        UserConfigListEntry entry = new UserConfigListEntry(userPrivileges,
                                                            tenantResolver,
                                                            directoryResolver);
        entry.addUserSelected(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean arg) {
                userSelectedObservable.notifyObservers(arg);
            }
        });
        entry.addExpandObserver(new Observer<Void>() {
            @Override
            public void update(Void arg) {
                userExpandedObservable.notifyObservers(user.getId());
            }
        });
        entry.addGoToTargetObserver(new Observer<Target>() {
            @Override
            public void update(Target arg) {
                goToTargetObservable.notifyObservers(arg);
            }
        });
        entry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean arg) {
                menuOpenObservable.notifyObservers(arg);
            }
        });
        entry.addMenuActionObserver(new Observer<MenuKey>() {
            @Override
            public void update(MenuKey arg) {
                menuActionObservable.notifyObservers(new IdAndValue<>(user.getId(), arg));
            }
        });
        entry.addRequestAccessKeyActionObserver(new Observer<AccessKeyActionRequest>() {
            @Override
            public void update(AccessKeyActionRequest arg) {
                accessKeyActionRequestObservable.notifyObservers(arg);
            }
        });

        // Recording the row here is what lets later setData, setItemSelected and setDetails calls
        // reach this user; rendering the same id again replaces the older row in the map.
        userEntriesMap.put(user.getId(), entry);
        return entry;
    }

    @Override
    protected Widget createDetailsWidget() {
        // a user does not have additional details
        return null;
    }

    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(
                                            UiFeature.USER_CONFIG,
                                            AccessType.FULL, 
                                            AccessType.READONLY);
    }
    
    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(
                                            UiFeature.USER_CONFIG, 
                                            AccessType.FULL,
                                            AccessType.LIMITED_ACTIONS);
    }

    public interface Resources extends ClientBundle {

        @ClientBundle.Source("../css/UserListGroup.css")
        Css css();

        interface Css extends CssResource {
        }
    }
}
