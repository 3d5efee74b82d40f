/*
 * Renders a read-only four-column table of the directory accounts linked to one user. The caller
 * passes the current user id and a list of UserSource entries to setData, which clears the table,
 * builds one row per entry with createRow and then refreshes visibility. Each row looks up a
 * display name and a UserDirectory through the injected UserDirectoryResolver, and labels the
 * directory and source types with UserConfigUtils. The cell order of each row matches the header
 * order built in generateHeaders. The messages and CSS bundle are static and shared by every
 * instance.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.UserDirectoryResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon;
import com.peldavik.ui.webconsole.shared.configs.UserSource;
import com.peldavik.ui.webconsole.shared.configs.UserSource.DirectoryType;

import java.util.ArrayList;
import java.util.List;

public class LinkedUserAccountsTable extends Table {

    private static final WidgetMessages MESSAGES;
    private static final Resources RES;
    private static final Resources.Css CSS;
    static {
        MESSAGES = GWT.create(WidgetMessages.class);
        RES = GWT.create(Resources.class);
        CSS = RES.css();
        CSS.ensureInjected();
    }

    /**
     * Resolves a directory id to its display name and its UserDirectory; every createRow call
     * depends on it.
     */
    private UserDirectoryResolver directoryResolver;
    
    public LinkedUserAccountsTable(UserDirectoryResolver directoryResolver) {
        super(null);
        this.directoryResolver = directoryResolver;
    }
    
    public void setData(String currentUserId, List<UserSource> entries) {
        // Clearing first makes each call replace the previous rows rather than append to them.
        super.reset();
        // A null list leaves the table with no rows, the same outcome as an empty list. The
        // visibility refresh still runs on both paths.
        if (entries == null) {
            super.updateTableElementVisibility();
            return;
        }
        
        for (UserSource entry : entries) {
            String directoryId = entry.getDirectoryIdOrMaybeLegacyId();
            DirectoryType type = entry.getDirectoryType();
            String userId = entry.getUserId();
            Widget entryRow = createRow(currentUserId, directoryId, type, userId); 
            super.addRow(entryRow);
        }
        super.updateTableElementVisibility();
    }

    private Widget createRow(String currentUserId, String directoryId, DirectoryType type, String userId) {
        // Requires a non-null currentUserId, since equals is called on it. This match against
        // directoryId decides the user icon, the tooltip variant and the star prefix below.
        boolean isCurrentDirectoryLogin = currentUserId.equals(directoryId);
        
        int columnSize = 0;
        
        EntryRow.Builder builder = new EntryRow.Builder();
        SafeHtmlBuilder shb = new SafeHtmlBuilder();
        if (isCurrentDirectoryLogin) {
            shb.append(new FontAwesome5.Builder().icon(Icon.USER).build().toSafeHtml());
            shb.appendHtmlConstant("&nbsp");
        }
        
        String directoryName = directoryResolver.getName(directoryId);
        
        // The resolved name is shown unless it is empty or the literal INTERNAL_DATABASE.
        // Otherwise the raw id is shown, or a dash when the id is empty too. For example, id db1
        // resolving to INTERNAL_DATABASE displays db1.
        if (!Strings.isNullOrEmpty(directoryName) && ! directoryName.equals("INTERNAL_DATABASE") ) {
            shb.appendEscaped(directoryName);
            columnSize = 1;
        } else {
            shb.appendEscaped(Strings.isNullOrEmpty(directoryId) ? "—" : directoryId);  
        }
        
        HTML dirName = new HTML(shb.toSafeHtml());
        // With the select flag true the tooltip reads Last login on followed by the id; with it
        // false the tooltip is just the id.
        dirName.setTitle(MESSAGES.loginDirectoryTitle(directoryId, isCurrentDirectoryLogin));
        builder.addTableLabel(dirName, 121, 8, 8);
        
        // A null type shows a dash and skips the conversion, because switching on a null enum
        // throws.
        Label dirType = new Label(type == null ?
                "—" : UserConfigUtils.convertTypeToHumanReadable(type));
        dirType.setTitle(dirType.getText());
        dirType.addStyleName(APPStyle.getCss().labelAsIcon());
        builder.addTableLabel(dirType, 89, 8, 8);
        // These styles are applied after the label is handed to the builder. They let the type
        // label shrink to its text, up to 89 pixels, with a small top margin.
        dirType.getElement().getStyle().setProperty("width", "auto");
        dirType.getElement().getStyle().setProperty("maxWidth", "89px");
        dirType.getElement().getStyle().setMarginTop(4, Unit.PX);
        
        UserDirectory directory = directoryResolver.getMetadataSource(directoryId);
        // A dash appears if the type or the resolved directory is missing. Otherwise the source
        // label is shown, with a star prefix for the current login; for example,
        // LDAP_PELDAVIK_SETUP gives ★ LDAP and Peldavik setup.
        String metadataSrcText = (type == null || directory == null ?
                "—" : (isCurrentDirectoryLogin ? "★ " : "") + UserConfigUtils.convertTypeToHumanReadable(directory.getSource()));
        Label metadataSrcLabel = new Label(metadataSrcText);
        metadataSrcLabel.setTitle(metadataSrcText);
        builder.addTableLabel(metadataSrcLabel, 160, 8, 8);
        
        String userIdText = (userId == null ? "—" : userId); 
        Label userIdLabel = new Label(userIdText);
        userIdLabel.setTitle(userIdText);
        // This is the last of four cells. The order directory, type, source, user id must stay in
        // step with the header order in generateHeaders.
        builder.addTableLabel(userIdLabel, 73, 8, 8);

        return builder.build();
    }

    @Override
    protected List<TableHeaderCellWidget> generateHeaders() {
        // Builds four headers in the same order as the cells from createRow, each tagged with its
        // column class from the CSS bundle.
        List<TableHeaderCellWidget> headers = new ArrayList<>(4);
        TableHeaderCellWidget header = createHeaderCell(MESSAGES.directoryHeader(), null);
        header.addHeaderLabelStyle(CSS.directoryEntry());
        headers.add(header);
        
        header = createHeaderCell(MESSAGES.typeHeader(), null);
        header.addHeaderLabelStyle(CSS.typeEntry());
        headers.add(header);
        
        header = createHeaderCell(MESSAGES.metadataSource(), null);
        header.addHeaderLabelStyle(CSS.sourceEntry());
        headers.add(header);
        
        header = createHeaderCell(MESSAGES.userId(), null);
        header.addHeaderLabelStyle(CSS.userIdEntry());
        headers.add(header);
        
        return headers;
    }

    @Override
    protected void defineEmptyTableLabel(HTML emptyTableLabel) {
        emptyTableLabel.setText(MESSAGES.noEntries());
    }

    @Override
    protected Widget createTotalRow() {
        // Returns null, so this table supplies no total row.
        return null;
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("No linked accounts")
        @Description("Message shown when no entries available.")
        String noEntries();
        
        @DefaultMessage("Directory name")
        @Description("Header label")
        String directoryHeader();
        
        @DefaultMessage("Directory type")
        @Description("Header label")
        String typeHeader();
        
        @DefaultMessage("Metadata source")
        @Description("Header label")
        String metadataSource();
        
        @DefaultMessage("User Id")
        @Description("Header label")
        String userId();

        /**
         * The select on last_login switches between the plain id and the Last login wording.
         */
        @DefaultMessage("{0}")
        @AlternateMessage({ "true", "Last login on {0}"})
        String loginDirectoryTitle(String loginDirectoryId, @Select boolean last_login);
    }
    
    public interface Resources extends ClientBundle {
        @Source("css/LinkedUserAccountsTable.css")
        Css css();

        interface Css extends CssResource {
            String directoryEntry();
            String typeEntry();
            String sourceEntry();
            String userIdEntry();
        }
    }
}
