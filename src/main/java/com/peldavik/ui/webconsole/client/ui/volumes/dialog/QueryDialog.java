/*
 * Shows a progress dialog for one server-side query, identified by the query id it was created
 * with. Progress is pulled rather than pushed: the dialog notifies request observers with the
 * query id, and the answer comes back through setData. setData re-arms a one-shot 2-second timer
 * while progress is null or RUNNING, so the request repeats until the status becomes DONE or
 * CANCELLED or the dialog is closed. The confirm button opens the report once the query is DONE.
 * The deny button cancels a RUNNING query, and in every case it stops polling and hides the
 * dialog.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;

import java.util.concurrent.TimeUnit;

public class QueryDialog extends ConfirmationDialogBoxGeneric {
  /**
   * Selects the title variant in titleDialog; a null type falls back to the default "File query"
   * title.
   */
  public enum QueryType {
    ANALYZE_VOLUME, ANALYZE_FILES
  }

  public interface WidgetMessages extends Messages {
    /**
     * Title for dialog box
     */
    @Description("Title for dialog box")
    @DefaultMessage("File query")
    @AlternateMessage({
        "ANALYZE_VOLUME", "Analyze volume query",
        "ANALYZE_FILES", "Analyze files query"
    })
    String titleDialog(@Select QueryType type);

    /**
     * Table header
     */
    @Description("Table header")
    @DefaultMessage("Selected volumes")
    String selectedVolumes();

    /**
     * Button label
     */
    @Description("Button label")
    @DefaultMessage("Show report")
    String showReport();

    /**
     * Header
     */
    @Description("Header")
    @DefaultMessage("Query Progress")
    String progressHeader();

    /**
     * Message
     */
    @Description("Message")
    @DefaultMessage("Processed {0}/{1} nodes, {2}/{3} volumes")
    String progressMessage(String nodesProcessed, String nodesTotal, String volumesDone,
        String volumesTotal);
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * 2 seconds, 2000 ms, between progress requests.
   */
  private static final int GET_QUERY_PROGRESS_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(2);

  /**
   * Carries the query id to observers that fetch progress; their answer is expected back through
   * setData, which keeps the polling loop going.
   */
  private final Observable<String> requestQueryProgressObservable =
      Observable.createObservable();
  /**
   * Fired from processNoClick, and only while the last known status is RUNNING.
   */
  private final Observable<String> requestCancelQueryObservable =
      Observable.createObservable();

  private String queryId;
  private Timer timer;
  /**
   * Latest progress from setData; it stays null until a non-null answer arrives. Both button
   * handlers decide their action from it.
   */
  private GetQueryProgress progress;
  private HTML messageLabel;

  public QueryDialog(String queryId) {
    // A null type selects the default dialog title.
    this(null, queryId);
  }

  public QueryDialog(QueryType type, String queryId) {
    super.setText(MESSAGES.titleDialog(type));
    super.setDialogBoxMaxWidthInPx(470);
    this.queryId = queryId;

    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getConfirmButton().setText(MESSAGES.showReport());
    // Kept disabled until a DONE status arrives, because there is no report to show before then.
    super.getConfirmButton().setEnabled(false);

    super.addDialogHeader(MESSAGES.progressHeader(), false);

    // Zero counts are shown until the first progress arrives.
    messageLabel = new HTML(MESSAGES.progressMessage("0", "0", "0", "0"));
    messageLabel.getElement().getStyle().setWidth(470, Style.Unit.PX);
    messageLabel.addStyleName(APPStyle.getCss().label14_17_M());
    addDialogEntry(messageLabel);

    // GWT timers fire once per schedule call, so each run sends exactly one request; setData
    // schedules the next run.
    timer = new Timer() {
      @Override
      public void run() {
        requestQueryProgressObservable.notifyObservers(queryId);
      }
    };

    requestQueryProgressObservable.notifyObservers(queryId);
  }

  public HandlerRegistration addRequestQueryProgress(Observer<String> observer) {
    return requestQueryProgressObservable.registerObserver(observer);
  }

  public HandlerRegistration addCancelQuery(Observer<String> observer) {
    return requestCancelQueryObservable.registerObserver(observer);
  }

  /**
   * A null progress means the answer is not available yet. The timer is re-armed for another try,
   * and the message and buttons keep their current state.
   */
  public void setData(GetQueryProgress progress) {
    this.progress = progress;

    if (progress == null) {
      timer.schedule(GET_QUERY_PROGRESS_TIMEOUT_MS);
      return;
    }

    SafeHtmlBuilder builder = new SafeHtmlBuilder();
    // Each status sets the deny button text, whether confirm is enabled, and whether polling
    // continues. Only RUNNING keeps polling and puts a spinner in front of the counts.
    switch (progress.getQueryStatus()) {
      case RUNNING:
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getConfirmButton().setEnabled(false);
        builder.append(SharedIcons.SPINNER).appendHtmlConstant("&nbsp&nbsp");
        timer.schedule(GET_QUERY_PROGRESS_TIMEOUT_MS);
        break;
      case DONE:
        super.getDenyButton().setText(SharedMessages.MESSAGES.close());
        super.getConfirmButton().setEnabled(true);
        timer.cancel();
        break;
      case CANCELLED:
        super.getDenyButton().setText(SharedMessages.MESSAGES.close());
        super.getConfirmButton().setEnabled(false);
        timer.cancel();
        break;
      default:
        // Any status not handled above fails immediately instead of leaving the dialog in an
        // undefined state.
        throw new IllegalStateException("Unknown query state: " + progress.getQueryStatus());
    }

    // The four counts fill the message template; for example 3 of 5 nodes and 1 of 2 volumes read
    // "Processed 3/5 nodes, 1/2 volumes".
    builder.appendHtmlConstant(MESSAGES.progressMessage(
        XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(progress.getItemsProcessed()),
        XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(progress.getItemsTotal()),
        XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(progress.getVolumesDone()),
        XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(progress.getVolumesTotal())));
    messageLabel.setHTML(builder.toSafeHtml());
  }

  public String getQueryId() {
    return queryId;
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // This dialog claims no key codes for itself.
    return false;
  }

  @Override
  protected void processYesClick() {
    // A report tab opens only after the query is DONE. If the report HTML is null or empty, a
    // short notice opens instead. The dialog hides in all cases.
    if (progress != null && progress.getQueryStatus() == GetQueryProgress.Status.DONE) {
      String volumeAnalyzeReportHtml = progress.getVolumeAnalyzeReportHtml();
      if (volumeAnalyzeReportHtml != null && !volumeAnalyzeReportHtml.isEmpty()) {
        Tools.openContentInNewTab(volumeAnalyzeReportHtml);
      } else {
        String summary = "No report is available";
        Tools.openContentInNewTab(summary);
      }
    }
    hide();
  }

  @Override
  protected void processNoClick() {
    // A cancel request goes out only while the query is RUNNING. The timer is cancelled in every
    // case, so no progress request fires after the dialog is closed.
    if (progress != null && progress.getQueryStatus() == GetQueryProgress.Status.RUNNING) {
      requestCancelQueryObservable.notifyObservers(queryId);
    }
    timer.cancel();
    hide();
  }
}
