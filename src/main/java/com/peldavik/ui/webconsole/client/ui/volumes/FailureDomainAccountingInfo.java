/*
 * Turns a TopConsumer of failure-domain file counts into one sentence per failure domain type,
 * each with a download link for the files in that domain. The constructor wraps a fixed-width
 * FlowPanel in a one-cell table. setData clears that panel and refills it, and clear only empties
 * it. Each sentence is built with CompositeSpan.Builder from three parts: the pre-link text split
 * into words, a clickable "download" entry that navigates to a tenant or volume URL, then the
 * post-link text. The wording comes from WidgetMessages, and the styles come from Resources, which
 * are injected in a static block.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.FailureDomain;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Widget showing a short description of the tenant- and volume accounting
 * per failure domain property.
 */
public class FailureDomainAccountingInfo extends Composite {

    /**
     * Generated by GWT.create from the annotated WidgetMessages interface; the generated messages
     * give the singular text when the formatted count is exactly "1".
     */
    public final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private final static Resources RES = GWT.create(Resources.class);
    /**
     * CSS class names are read through this instance; they only take effect once the static block
     * below has injected the stylesheet.
     */
    public final static Resources.Css CSS = RES.css();
    static {
        // Runs once when the class is initialized, so the failureDomainAccountingPanel class name
        // is styled before any instance adds it.
        CSS.ensureInjected();
    }

    /**
     * Created once in the constructor and never replaced; setData and clear only change its
     * children.
     */
    private FlowPanel failureDomainAccountingPanel;

    /**
     * @param width
     *            in px
     */
    public FailureDomainAccountingInfo(int width) {
        FlexTableExtended table = new FlexTableExtended(0);

        failureDomainAccountingPanel = new FlowPanel();
        failureDomainAccountingPanel.addStyleName(APPStyle.getCss().label12_16_M());
        failureDomainAccountingPanel.addStyleName(CSS.failureDomainAccountingPanel());
        // The constructor argument is applied as a pixel width, so a width of 300 gives a 300px
        // wide panel.
        failureDomainAccountingPanel.getElement().getStyle().setWidth(width, Style.Unit.PX);

        // The panel is the only widget in the table, placed in cell (0, 0).
        table.setWidget(0, 0, failureDomainAccountingPanel);

        // Makes the table the root widget of this Composite; this must happen before the widget is
        // attached.
        initWidget(table);
    }

    /**
     * Updates the accounting info Widget using the given TopConsumer resource
     * usage data object.
     *
     * @param topConsumer
     *            should contain the elements which it refers to, but can also
     *            be null
     * @param volumeUuid
     *            must not be null if tenantId is not set
     * @param tenantId
     *            must not be null if volumeUuid is not set
     */
    public void setData(TopConsumer topConsumer, @Nullable String volumeUuid, @Nullable String tenantId) {
        // Clears first so that a null consumer or an unsupported type leaves the panel empty
        // instead of showing old sentences.
        failureDomainAccountingPanel.clear();

        if (topConsumer == null) {
            return;
        }

        // Checked only after the null check, so a null topConsumer returns quietly even when both
        // IDs are missing; otherwise a missing pair throws IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tenantId) || !Strings.isNullOrEmpty(volumeUuid),
                                    "Volume uuid or tenant ID must be set.");

        Entity.Type consumerType = topConsumer.getConsumerType();
        AccountingResource.Type resourceType = topConsumer.getResourceType();

        // Skips unless the consumer type is failure domain and the resource type is file count;
        // only such consumers are rendered.
        if (consumerType != Entity.Type.FAILURE_DOMAIN || resourceType != AccountingResource.Type.FILE_COUNT) {
            return;
        }

        List<Consumer> consumerList = topConsumer.getConsumers();

        // Sort by failure domain type so the sentences appear in a fixed order
        Collections.sort(consumerList, new Comparator<Consumer>() {
            @Override
            public int compare(Consumer o1, Consumer o2) {
                // Orders consumers by the declaration order of FailureDomainType; ordinals are
                // small non-negative ints, so the subtraction cannot overflow.
                return o1.getEntity().getFailureDomainType().ordinal() - o2.getEntity().getFailureDomainType().ordinal();
            }
        });
        
        for (Consumer consumer : consumerList) {
            // A zero count produces no sentence at all, so "0 files" is never shown.
            if (consumer.getUsage() == 0) {
                continue;
            }
            // Both texts stay empty for any type that falls to the default branch; such a consumer
            // still gets a bare "(download)." span.
            String preLink = "";
            String postLink = "";
            switch (consumer.getEntity().getFailureDomainType()) {
            // Every case below formats the same usage value with DECIMAL_SEPARATOR_NUMBER_FORMAT
            // before passing it to the message, so the count is rendered with that formatter's
            // grouping.
            case DISK:
                preLink = MESSAGES.diskFailureDomainPreLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(consumer
                        .getUsage()));
                postLink = MESSAGES.diskFailureDomainPostLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(consumer
                        .getUsage()));
                break;
            case MACHINE:
                preLink = MESSAGES.machineFailureDomainPreLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(consumer
                        .getUsage()));
                postLink = MESSAGES.machineFailureDomainPostLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                        .format(consumer.getUsage()));
                break;
            case RACK:
                preLink = MESSAGES.rackFailureDomainPreLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(consumer
                        .getUsage()));
                postLink = MESSAGES.rackFailureDomainPostLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(consumer
                        .getUsage()));
                break;
            case ROOM:
                preLink = MESSAGES.roomFailureDomainPreLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(consumer
                        .getUsage()));
                // ROOM and power domains have only a pre-link sentence, so nothing follows the
                // link.
                postLink = "";
                break;
            case POWER_1:
            // POWER_1 and POWER_2 share one message.
            case POWER_2:
                preLink = MESSAGES.powerFailureDomainPreLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(consumer
                        .getUsage()));
                postLink = "";
                break;
            case CLUSTER:
                // CLUSTER and METRO add their full sentence as a separate Label. preLink and
                // postLink stay empty, so the span built below for them holds only "(download).".
                failureDomainAccountingPanel.add(new Label(MESSAGES.clusterFailureDomainPreLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                        .format(consumer.getUsage()))));
                break;
            case METRO:
                failureDomainAccountingPanel.add(new Label(MESSAGES.metroFailureDomainPreLink(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                        .format(consumer.getUsage()))));
                break;
            default:
                break;
            }

            String failureDomainTypeName = null;
            // DISK passes a null type name to the URL builders, while other types pass the enum
            // name, such as "RACK".
            if (consumer.getEntity().getFailureDomainType() != FailureDomain.FailureDomainType.DISK) {
                failureDomainTypeName = consumer.getEntity().getFailureDomainType().name();
            }

            // A non-empty tenantId wins over volumeUuid. An empty tenantId falls back to the
            // volume URL, which the precondition above guarantees has a volume UUID.
            final String fileDownloadUrl = !Strings.isNullOrEmpty(tenantId) ? VolumeUtils.generateTenantFilesByFailureDomainDownloadUrl(tenantId, failureDomainTypeName) : VolumeUtils.generateVolumeFilesByFailureDomainDownloadUrl(volumeUuid, failureDomainTypeName);

            final CompositeSpan.Builder builder = new CompositeSpan.Builder();
            if (!preLink.isEmpty()) {
                // Each word becomes its own span, and every word but the last gets "&nbsp"
                // appended; "3 files are" yields "3&nbsp", "files&nbsp", "are".
                for (Iterator<String> iterator = Splitter.on(" ").split(preLink).iterator(); iterator.hasNext();) {
                    String word = iterator.next();
                    builder.appendTextEntryAsSpan(word + (iterator.hasNext() ? "&nbsp" : ""));
                }
            }

            // Separates the last pre-link word from the opening parenthesis of the link.
            builder.appendTextEntryAsSpan("&nbsp(");
            builder.appendClickableTextEntry(Tools.decorateAsClickableHtml("download"), new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // Suppresses the default click action. The browser then navigates with
                    // location.replace, which replaces the current history entry instead of adding
                    // one.
                    event.preventDefault();

                    Window.Location.replace(fileDownloadUrl);
                }
            });
            // Closes the parenthesis and leaves a separator before the post-link words.
            builder.appendTextEntryAsSpan(").&nbsp");

            if (!postLink.isEmpty()) {
                // Splits the post-link text the same way as the pre-link text.
                for (Iterator<String> iterator = Splitter.on(" ").split(postLink).iterator(); iterator.hasNext();) {
                    String word = iterator.next();
                    builder.appendTextEntryAsSpan(word + (iterator.hasNext() ? "&nbsp" : ""));
                }
            }

            CompositeSpan span = builder.build();
            span.addStyleName(APPStyle.getCss().label12_16_M());
            failureDomainAccountingPanel.add(span);

            // Add a newline after each sentence
            failureDomainAccountingPanel.add(new HTML(""));
        }
    }

    /**
     * Empties the panel in the same way setData starts.
     */
    public void clear() {
        failureDomainAccountingPanel.clear();
    }

    /**
     * Each method selects on the formatted count string, so only the exact value "1" picks the
     * singular wording: "1" gives "1 file is redundant across racks", and "1,234" gives the plural
     * default. A PreLink text goes before the download link and a PostLink text after it.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("{0} files are only redundant across disks")
        @AlternateMessage({ "1", "1 file is only redundant across disks" })
        @Description("Composed text")
        String diskFailureDomainPreLink(@Select String files);

        @DefaultMessage("They may be inaccessible if a machine is unavailable.")
        @AlternateMessage({ "1", "It may be inaccessible if a machine is unavailable." })
        @Description("Composed text")
        String diskFailureDomainPostLink(@Select String files);

        @DefaultMessage("{0} files are redundant across machines")
        @AlternateMessage({ "1", "1 file is redundant across machines" })
        @Description("Composed text")
        String machineFailureDomainPreLink(@Select String files);

        @DefaultMessage("They can tolerate downtime of a machine.")
        @AlternateMessage({ "1", "It can tolerate downtime of a machine." })
        @Description("Composed text")
        String machineFailureDomainPostLink(@Select String files);

        @DefaultMessage("{0} files are redundant across racks")
        @AlternateMessage({ "1", "1 file is redundant across racks" })
        @Description("Composed text")
        String rackFailureDomainPreLink(@Select String files);

        @DefaultMessage("They can tolerate downtime of a rack.")
        @AlternateMessage({ "1", "It can tolerate downtime of a rack." })
        @Description("Composed text")
        String rackFailureDomainPostLink(@Select String files);

        @DefaultMessage("{0} files are redundant across rooms and can tolerate the downtime of the room")
        @AlternateMessage({ "1", "1 file is redundant across rooms and can tolerate the downtime of the room" })
        @Description("Composed text")
        String roomFailureDomainPreLink(@Select String files);

        @DefaultMessage("{0} files are redundant across the power supply domains")
        @AlternateMessage({ "1", "1 file is redundant across the power supply domains" })
        @Description("Composed text")
        String powerFailureDomainPreLink(@Select String files);

        @DefaultMessage("{0} files are redundant across the clusters and can tolerate the downtime of a cluster")
        @AlternateMessage({ "1", "1 file is redundant across the clusters and can tolerate the downtime of a cluster" })
        @Description("Composed text")
        String clusterFailureDomainPreLink(@Select String files);

        @DefaultMessage("{0} files are redundant across the data centers and can tolerate the downtime of a data center")
        @AlternateMessage({ "1", "1 file is redundant across the data centers and can tolerate the downtime of a data center" })
        @Description("Composed text")
        String metroFailureDomainPreLink(@Select String files);
    }

    public interface Resources extends ClientBundle {
        @Source("css/FailureDomainAccountingInfo.css")
        Css css();

        interface Css extends CssResource {
            String failureDomainAccountingPanel();
        }
    }
}
