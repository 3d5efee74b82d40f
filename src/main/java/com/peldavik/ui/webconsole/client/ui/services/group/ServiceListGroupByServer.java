/*
 * Builds the header row for a group of services running on one server. The row shows the server
 * name, the service counts, and host facts such as OS, cores, sockets, memory and Java version.
 * createGroupRow creates every label and adds it to a GroupRow.Builder. The constructor then sets
 * the server name, setGroupSummary refreshes the counts, and each setHostMetrics call fills the
 * one host label chosen by the metric name. The labels are assigned only in createGroupRow, so it
 * must run before any other method uses them, and a label whose metric never arrives keeps no
 * text.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;

public class ServiceListGroupByServer extends ServiceListGroup {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private Label serverLabel;
    private Label osNameLabel;
    private Label coreLabel;
    private Label threadsLabel;
    private Label socketLabel;
    private Label totalRamLabel;
    private Label totalSwapLabel;
    private Label javaVersionLabel;

    private Label totalLabel;
    private Label unavailableLabel;

    public ServiceListGroupByServer(String groupId, String groupValue, Integer broadcastedMessageHeight, UserPrivileges privileges) {
        super(groupId, broadcastedMessageHeight, privileges);
        // serverLabel is assigned only in createGroupRow, so that method must already have run
        // inside super(...); the raw group value goes through Tools.handleEmptyString before it is
        // shown.
        serverLabel.setText(Tools.handleEmptyString(groupValue));
    }

    @Override
    public void setGroupSummary(GroupSummary groupSummary) {
        super.setGroupSummary(groupSummary);

        // The superclass always receives the summary first; a null summary then leaves both count
        // labels as they were.
        if (groupSummary == null) {
            return;
        }

        totalLabel.setText(MESSAGES.total(groupSummary.getTotalCount()));
        // As in the other group types, the unavailable label is hidden when the count is zero, so
        // a stale count never shows.
        if (groupSummary.getUnavailableCount() > 0) {
            // The label is made visible before its text is set, so a count that comes back after
            // dropping to zero shows again. When the count is zero, only visibility changes and
            // the old text stays on the hidden label.
            unavailableLabel.setVisible(true);
            unavailableLabel.setText(MESSAGES.unavailable(groupSummary.getUnavailableCount()));
        } else {
            unavailableLabel.setVisible(false);
        }
    }

    public void setHostMetrics(SystemMetric metrics, MetricContants.ServiceHostMetric metricName) {
        // A null metric returns before the switch and leaves every label unchanged, whereas a null
        // metricName throws a NullPointerException at the switch.
        if (metrics == null) {
            return;
        }

        switch (metricName) {
        case JAVA_VERSION:
            // Text metrics use only the first entry of getTextValuesList. When that list is null
            // or empty, the em dash goes into the message, giving "Java version —" rather than a
            // bare dash.
            javaVersionLabel.setText(MESSAGES.javaVersionLabel(metrics.getTextValuesList() == null || metrics.getTextValuesList().isEmpty() ? "\u2014" :
                    metrics.getTextValuesList().get(0)));
            break;

        case MEMORY_SWAP_TOTAL:
            // Numeric metrics use only the first entry of getValuesList. Here a null or empty list
            // replaces the whole label with the em dash, so no "Swap:" prefix appears. A present
            // value is formatted with NumberUnitFormatter's binary bytes format.
            totalSwapLabel.setText(metrics.getValuesList() == null || metrics.getValuesList().isEmpty()? "\u2014" :
                MESSAGES.swapLabel(NumberUnitFormatter.getBinaryBytesFormat().format(metrics.getValuesList().get(0))));
            break;

        case MEMORY_TOTAL:
            totalRamLabel.setText(metrics.getValuesList() == null || metrics.getValuesList().isEmpty()? "\u2014" :
                MESSAGES.ramLabel(NumberUnitFormatter.getBinaryBytesFormat().format(metrics.getValuesList().get(0))));
            break;

        case NUM_CORES:
            // The count becomes text through String.valueOf, so the label reads "Cores: " followed
            // by the value's own string form.
            coreLabel.setText(metrics.getValuesList() == null || metrics.getValuesList().isEmpty()? "\u2014" :
                MESSAGES.coreLabel(String.valueOf(metrics.getValuesList().get(0))));
            break;

        case NUM_SOCKETS:
            socketLabel.setText(metrics.getValuesList() == null || metrics.getValuesList().isEmpty()? "\u2014" :
                MESSAGES.socketLabel(String.valueOf(metrics.getValuesList().get(0))));
            break;

        case NUM_THREADS_PER_CORE:
            threadsLabel.setText(metrics.getValuesList() == null || metrics.getValuesList().isEmpty()? "\u2014" :
                MESSAGES.threadsLabel(metrics.getValuesList().get(0) > 1 ? "yes" : "no"));
            break;

        case OS_NAME:
            // The OS message is just "{0}", so the label shows the bare OS name or, with no text
            // values, the em dash alone.
            osNameLabel.setText(MESSAGES.osNameLabel(
                    metrics.getTextValuesList() == null || metrics.getTextValuesList().isEmpty() ? "\u2014" :
                    metrics.getTextValuesList().get(0)));
            break;

        default:
            // A metric name with no case above ends here, so passing a new ServiceHostMetric
            // constant to this method needs a matching case and label.
            throw new IllegalStateException("Unknown metric name: " + metricName);
        }
    }

    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder rowBuilder = new GroupRow.Builder();
        addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void val) {
                // A click anywhere on the group panel is passed on as a click on the expand button
                // of the inherited optionsBox.
                optionsBox.fireClickExpandButton();
            }
        });

        serverLabel = new Label();
        rowBuilder.addHeaderLabel(serverLabel, 416, 0, 18);

        //------------------------------------------------------------
        // total
        //------------------------------------------------------------
        totalLabel = new Label();
        rowBuilder.addDataContextLabel(totalLabel, null, 0, 18);

        unavailableLabel = new Label();
        // This label carries its 18px right padding on its own element instead of the builder
        // argument, so when setGroupSummary hides it with setVisible(false), the padding
        // disappears with it.
        unavailableLabel.getElement().getStyle().setPaddingRight(18.0, Style.Unit.PX);
        rowBuilder.addDataContextLabel(unavailableLabel, null, 0, 0);

        //------------------------------------------------------------
        // os
        //------------------------------------------------------------
        osNameLabel = new Label();
        // setTitle gives each host label a tooltip naming the full metric, since the visible text
        // is a short form such as "HT: yes".
        osNameLabel.setTitle(MESSAGES.os());
        rowBuilder.addDataContextLabel(osNameLabel, null, 0, 18);

        //------------------------------------------------------------
        // system information
        //------------------------------------------------------------
        coreLabel = new Label();
        coreLabel.setTitle(MESSAGES.core());
        rowBuilder.addDataContextLabel(coreLabel, null, 0, 18);

        threadsLabel = new Label();
        threadsLabel.setTitle(MESSAGES.threads());
        rowBuilder.addDataContextLabel(threadsLabel, null, 0, 18);

        socketLabel = new Label();
        socketLabel.setTitle(MESSAGES.sockets());
        rowBuilder.addDataContextLabel(socketLabel, null, 0, 18);
        
        totalRamLabel = new Label();
        totalRamLabel.setTitle(MESSAGES.ram());
        rowBuilder.addDataContextLabel(totalRamLabel, null, 0, 18);
        
        totalSwapLabel = new Label();
        totalSwapLabel.setTitle(MESSAGES.swap());
        rowBuilder.addDataContextLabel(totalSwapLabel, null, 0, 18);

        javaVersionLabel = new Label();
        javaVersionLabel.setTitle(MESSAGES.javaVersion());
        rowBuilder.addDataContextLabel(javaVersionLabel, null, 0, 18);

        return rowBuilder.build();
    }

    /**
     * GWT.create generates the implementation from these annotations, filling each {0} with the
     * method's argument; for example, total(12) gives "Services: 12".
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Operating system")
        @Description("Title for metric")
        String os();

        @DefaultMessage("Number of processors")
        @Description("Title for metric")
        String cpu();

        @DefaultMessage("Number of cores per socket")
        @Description("Title for metric")
        String core();

        @DefaultMessage("Number of threads per core")
        @Description("Title for metric")
        String threads();

        @DefaultMessage("Number of sockets")
        @Description("Title for metric")
        String sockets();

        @DefaultMessage("Total random-access memory size")
        @Description("Title for metric")
        String ram();

        @DefaultMessage("Total swap space")
        @Description("Title for metric")
        String swap();

        @DefaultMessage("Maximal number of open file descriptors")
        @Description("Title for metric")
        String maxOpenFiles();

        @DefaultMessage("Java Runtime Environment version")
        @Description("Title for metric")
        String javaVersion();

        @DefaultMessage("Java version {0}")
        @Description("Label text for metric")
        String javaVersionLabel(String version);

        @DefaultMessage("Swap: {0}")
        @Description("Label text for metric")
        String swapLabel(String size);

        @DefaultMessage("{0}")
        @Description("Label text for metric")
        String osNameLabel(String osName);

        @DefaultMessage("Usable RAM: {0}")
        @Description("Label text for metric")
        String ramLabel(String size);

        @DefaultMessage("CPUs: {0}")
        @Description("Label text for metric")
        String cpuLabel(String total);

        @DefaultMessage("Cores: {0}")
        @Description("Label text for metric")
        String coreLabel(String total);

        @DefaultMessage("HT: {0}")
        @Description("Label text for metric")
        String threadsLabel(String hyperthread);

        @DefaultMessage("Sockets: {0}")
        @Description("Label text for metric")
        String socketLabel(String total);

        @DefaultMessage("Services: {0}")
        @Description("Title for metric")
        String total(int total);

        @DefaultMessage("Unavailable: {0}")
        @Description("Title for metric")
        String unavailable(int total);
    }
}
