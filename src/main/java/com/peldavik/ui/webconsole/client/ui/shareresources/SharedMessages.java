/*
 * Holds the console's shared user-visible strings as a GWT Messages interface plus one static
 * instance. At compile time GWT deferred binding turns WidgetMessages into a generated class. Its
 * methods return the annotated default text, or a locale's translation where one is supplied, and
 * MESSAGES exposes that single instance to every widget. Parameterless methods return fixed
 * labels, the methods with arguments substitute them into {n} placeholders, and
 * receivedRemoteVolumes picks its wording from a count.
 */
package com.peldavik.ui.webconsole.client.ui.shareresources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;

public class SharedMessages {
  
  /**
   * Created once during class initialization and shared by all callers, so widgets read text
   * through SharedMessages.MESSAGES rather than calling GWT.create themselves. The call takes a
   * class literal, which deferred binding needs in order to choose the generated implementation.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  
  public interface WidgetMessages extends Messages {

    @DefaultMessage("any")
    @Description("Label for anything")
    String anySymbol();

    @DefaultMessage("DEFAULT")
    @Description("Label for the default tenant domain")
    String defaultTenantDomain();

    @DefaultMessage("UNDEFINED")
    @Description("Label for the undefined tenant")
    String undefinedTenant();

    @DefaultMessage("Unnamed")
    @Description("Label for the unnamed tenant")
    String unnamedTenant();

    @DefaultMessage("empty tenant ID")
    @Description("Placeholder for the empty tenant ID")
    String emptyTenantId();

    /**
     * The Java unicode escape is turned into a single character before the annotation is read, so
     * this label is exactly one character long.
     */
    @DefaultMessage("\u2026")
    @Description("Elipsis")
    String elipsis();

    @DefaultMessage("disabled")
    String disabledMarker();
    
    @DefaultMessage("SRV-record name OR address")
    String remoteHostsFieldPlaceholder();
    
    /**
     * The returned string is HTML markup: the name from {0} comes first, followed by an
     * inline-styled span reading primary, so it shows as a badge only where the caller inserts the
     * string as HTML. Because the pattern is parsed in MessageFormat style, any single quote added
     * to the style text would need doubling. For primaryGroup("admins") the result is admins
     * directly followed by the span.
     */
    @DefaultMessage("{0}"
    + "<span style=\"background-color: #6c7688; color: #fff; display: inline-block;"
    + " padding: 0px 3px 2px 3px; margin-right: 1px; margin-left: 2px;"
    + " font-weight: bold; font-size: smaller; border-radius: 3px;\">primary</span>")
    String primaryGroup(String name);
    
    @DefaultMessage("First page")
    @Description("Clickable label to show first page")
    String firstPage();
    
    /**
     * Both navigation labels carry entity text on the side facing the page links, before Prev and
     * after Next. It becomes a space only where the label is rendered as HTML.
     */
    @DefaultMessage("&nbspPrev")
    @Description("Clickable label to show previous page")
    String prevPageLabel();
    
    @DefaultMessage("Next&nbsp")
    @Description("Clickable label to show next page")
    String nextPageLabel();
    
    @DefaultMessage("Last page")
    @Description("Clickable label to show last page")
    String lastPage();
    
    @DefaultMessage("read throughput")
    @Description("Label for the plot legend.")
    String readThroughput();

    @DefaultMessage("write throughput")
    @Description("Label for the plot legend.")
    String writeThroughput();

    @DefaultMessage("read")
    @Description("Label for the plot legend.")
    String read();

    @DefaultMessage("write")
    @Description("Label for the plot legend.")
    String write();

    @DefaultMessage("delete")
    @Description("Label for the plot legend.")
    String delete();
    
    @DefaultMessage("system")
    @Description("Label for the plot legend.")
    String system();

    @DefaultMessage("busy time")
    @Description("Label for the plot legend.")
    String busyTime();

    @DefaultMessage("HDD")
    @Description("Label for the plot legend.")
    String busyTimeHdd();

    @DefaultMessage("FLASH")
    @Description("Label for the plot legend.")
    String busyTimeFlash();

    @DefaultMessage("metadata utilization")
    @Description("Label for the plot legend.")
    String metadataUtilization();

    @DefaultMessage("scrub")
    @Description("Label for the plot legend.")
    String dataReadScrub();

    @DefaultMessage("replica add")
    @Description("Label for the plot legend.")
    String writeObjectLoader();

    @DefaultMessage("capacity")
    @Description("Label for the plot legend.")
    String capacity();

    @DefaultMessage("usage")
    @Description("Label for the plot legend.")
    String usage();

    @DefaultMessage("TX")
    @Description("Label for the plot legend.")
    String tx();

    @DefaultMessage("RX")
    @Description("Label for the plot legend.")
    String rx();

    @DefaultMessage("read-only transactions")
    @Description("Label for the plot legend.")
    String roTransactions();

    @DefaultMessage("read-write transactions")
    @Description("Label for the plot legend.")
    String rwTransactions();

    @DefaultMessage("iterations")
    @Description("Label for the plot legend.")
    String iterations();

    @DefaultMessage("iops")
    @Description("Label for the plot legend.")
    String iops();

    
    @DefaultMessage("cached")
    @Description("Label for the plot legend.")
    String cached();

    @DefaultMessage("checkpointing")
    @Description("Label for the plot legend.")
    String checkpointing();

    @DefaultMessage("remote recovery")
    @Description("Label for the plot legend.")
    String remoteRecovery();

    @DefaultMessage("transaction log")
    @Description("Label for the plot legend.")
    String transactionLog();
    
    @DefaultMessage("page fault rate")
    @Description("Label for the plot legend.")
    String pageFaultRate();

    @DefaultMessage("logical")
    @Description("Chart title")
    String logical();
    
    @DefaultMessage("physical")
    @Description("Chart title")
    String physical();

    @DefaultMessage("files")
    @Description("Chart title")
    String files();

    @DefaultMessage("allocated")
    @Description("Chart title")
    String allocated();
    
    @DefaultMessage("Cancel")
    @Description("Label for cancel button")
    String cancelButtonText();
    
    @DefaultMessage("Create")
    @Description("Label for button")
    String create();

    @DefaultMessage("Save")
    @Description("Label for button")
    String save();
    
    @DefaultMessage("Delete")
    @Description("Label for button")
    String deleteButton();

    @DefaultMessage("Close")
    @Description("Label for button")
    String close();

    @DefaultMessage("Filtered by text typed.")
    @Description("Help text")
    String filterHelpText();

    @DefaultMessage("Start Task")
    @Description("Text on confirm button")
    String startTask();

    @DefaultMessage("User Directory Configuration")
    @Description("Label for configuration item")
    String directoryService();

    @DefaultMessage("User Database")
    @Description("Label for user database")
    String userDatabase();
       
    @DefaultMessage("on")
    String on();
    
    @DefaultMessage("off")
    String off();
    
    @DefaultMessage("equals")
    String equal();

    @DefaultMessage("Labels")
    String labelNames();

    @DefaultMessage("Discard changes")
    String discardChanges();

    @DefaultMessage("Policies")
    String policies();
    
    @DefaultMessage("Last access age")
    String lastAccessAgeToHuman();
    
    @DefaultMessage("Last modification age")
    String lastModificationAgeToHuman();
    
    @DefaultMessage("File name")
    String fileName();
    
    @DefaultMessage("File owner")
    String fileOwner();
    
    @DefaultMessage("Expected file size")
    String expectedFileSize();
    
    @DefaultMessage("Current file size")
    String currentFileSize();

    /**
     * Square brackets have no meaning in the message pattern syntax, so name:[value] is returned
     * literally; only braces and single quotes are special.
     */
    @DefaultMessage("Dir xattr name:[value]")
    String directoryXattr();
    
    @DefaultMessage("File xattr name:[value]")
    String fileXattr();
    
    @DefaultMessage("Recursive dir xattr name:[value]")
    String recursiveDirectoryXattr();

    @DefaultMessage("Unable to retrieve remote volume list. Please check connection to remote servers")
    String remoteServerNoConnection();

    @DefaultMessage("Found {0} volumes on remote server.")
    @AlternateMessage({"=0","No volumes found on remote server.", 
                       "=1","Found one volume on remote server."})
    @Description("Status message")
    String receivedRemoteVolumes(@PluralCount int nrVolumes);

    @DefaultMessage("no quota defined")
    String noQuotaDefined();

    
    // ************** REGISTRY ****************** //
    
    @DefaultMessage("lookups")
    String dashboardDbLookup();
    
    @DefaultMessage("transaction commits")
    String dashboardDbTransactionCommit();

    @DefaultMessage("transaction retries")
    String dashboardDbTransactionRetries();
    
    @DefaultMessage("checkpointing throughput")
    String dashboardDbCheckpointThroughput();
    
    @DefaultMessage("checkpoint fetching throughput")
    String dashboardDbCheckpointFetchingThroughput();
    
    @DefaultMessage("log fetching throughput operations")
    String dashboardDbLogFetchingThroughput();
    
    @DefaultMessage("total latest checkpoint size")
    String dashboardDbTotalLatestCheckpoint();
    
    @DefaultMessage("page fault throughput")
    String dashboardDbPageFaultThroughput();
    
    // ************** META DATA SVC ****************** //
    @DefaultMessage("create or open file")
    String dashboardMetaCreateOrOpenFileOps();

    @DefaultMessage("create directory")
    String dashboardMetaCreateDirectoryOps();

    @DefaultMessage("rename")
    String dashboardMetaRenameOps();

    /**
     * Same default text as delete() above, but a separate key, so the plot legend and the metadata
     * dashboard entry can be translated independently.
     */
    @DefaultMessage("delete")
    String dashboardMetaDeleteOps();

    @DefaultMessage("stat")
    String dashboardMetaStatOps();

    @DefaultMessage("chmod/settime")
    String dashboardMetaChmodSettimeOps();

    @DefaultMessage("readdir")
    String dashboardMetaReaddirOps();

    @DefaultMessage("resolve name")
    String dashboardMetaResolveNameOps();

    @DefaultMessage("other")
    String dashboardMetaOtherOps();

    @DefaultMessage("Schedule and run tasks only during maintenance window")
    @Description("Item notice")
    String scheduleTasks();

    @DefaultMessage("Do you really want to leave this page? Unsaved changes will be discarded.")
    @Description("Warning")
    String unsavedChanges();

    /**
     * Arguments fill placeholders by position, so taskSubmitted("Scrub", "42") puts Scrub before
     * the word task and 42 inside the parentheses after id=.
     */
    @DefaultMessage("{0} task (id={1}) sucessfully submitted.")
    @Description("Successful task submission message")
    String taskSubmitted(String taskString, String taskUuid);

    /**
     * The escaped double quotes in the Java string become literal quote marks around {0}. For
     * invalidDeviceTag("x y", "[a-z]+") the text begins with "x y" in quotes and ends with [a-z]+.
     */
    @DefaultMessage("\"{0}\" is not an allowed device tag, must confirm to {1}")
    @Description("Successful task submission message")
    String invalidDeviceTag(String tag, String pattern);

  }

}
