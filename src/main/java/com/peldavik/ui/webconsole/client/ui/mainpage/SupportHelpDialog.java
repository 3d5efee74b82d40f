/*
 * Builds a modal support dialog that lets a user generate a support data file, either for browser
 * download or for upload under a seven-digit ticket number, and shows the progress and result of
 * that work. The dialog never contacts the server itself: the generate buttons and cancel labels
 * only notify observers registered through addRequestSupportDumpObservable and
 * addCancelSupportDumpObservable. The owner pushes state back by calling setSupportDumpStatus with
 * DONE, NOT_FOUND or GENERATING. A UserPrivilegesSetEvent on the event bus decides whether the
 * upload option, its wording and the option prefix are shown.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OneButtonDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.DownloadURL;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;

import javax.annotation.Nullable;

/**
 * Widget fields are filled in by the create* builders during construction, and every later status
 * update goes through setSupportDumpStatus.
 */
public class SupportHelpDialog extends OneButtonDialogBoxGeneric {
  
  /**
   * GWT.create generates the message implementation from the annotations below, so each method
   * returns its default text with the {n} placeholders filled in.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  
  public interface Resources extends ClientBundle {
    @Source("css/SupportHelpDialog.css")
    Css css();
    
    interface Css extends CssResource {
      String sectionContainer();
      String ticketIdBox();
      String downloadPanel();
      String supportTicketIdBoxValidationLabel();
    }
  }
  
  /**
   * Messages use MessageFormat syntax, so a doubled apostrophe prints as one and {0} or {1} is
   * replaced by the matching argument.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Peldavik - Support and Help")
    @Description("Dialog title.")
    String title();
    
    @DefaultMessage("Support Data File")
    @Description("Section title for support dump generation")
    String sectionSupportDump();
    
    @DefaultMessage("Use one of two available options to provide the support data file "
        + "to Peldavik support. The support data file contains your current system state but no "
        + "data or metadata.")
    @Description("Description")
    String textGenerateDumpOptions();
    
    @DefaultMessage("Generate the support data file for Peldavik support. The support data file "
        + "contains your current system state but no data or metadata.")
    @Description("Description")
    String helpText();
    
    @DefaultMessage("cancel")
    @Description("Text for cancel button")
    String cancelSupportDump();
    
    @DefaultMessage("Support data file generated at {0} is available for download")
    @Description("Text for support dump status message")
    String latestSupportDump(String date);
    
    @DefaultMessage("https://dump-bucket.example must be reachable from "
        + "webconsole service machine.")
    @Description("Text for support dump generation in progress")
    String notice();
    
    @DefaultMessage("Generate file")
    @Description("Action label")
    String forDownload();
    
    @DefaultMessage("Generate file and upload")
    @Description("Action label")
    String forUpload();
    
    /**
     * These texts go through appendHtmlConstant or setHTML, so the &nbsp entities render as
     * spacing rather than literal text.
     */
    @DefaultMessage("&nbspsupport file generation and upload to Peldavik''s support (ticket #{0})"
        + " was successful")
    @Description("Action message")
    String uploadSuccess(String supportTicketId);
    
    @DefaultMessage("Upload status to Peldavik'' support (ticket #{0}): code: {1}")
    @Description("Action message")
    String uploadStatus(String supportTicketId, int statusCode);
    
    @DefaultMessage("&nbspupload to Peldavik''s support (ticket #{0}) failed: code: {1}")
    @Description("Action message")
    String uploadFailed(String supportTicketId, int errorCode);
    
    @DefaultMessage("No support data file is currently available for download")
    @Description("Action message")
    String noFileAvailable();
    
    @DefaultMessage("Option 1: Upload to Peldavik support")
    @Description("Title")
    String uploadTableTitle();
    
    @DefaultMessage("Generate support data file for upload to Peldavik support. Provide an existing"
    + " seven-digit support ticket number.")
    @Description("Note")
    String uploadTableNote();

    @DefaultMessage("Support ticket #")
    @Description("Title")
    String ticketFieldTitle();
    
    /**
     * The argument is either the option2 prefix or an empty string, depending on whether the
     * upload option is shown.
     */
    @DefaultMessage("{0}Download and send to Peldavik support")
    @Description("Title")
    String downloadTableTitle(String option2TitlePrefix);
    
    @DefaultMessage("Download an available support data file or generate a new one. Attach the "
        + "downloaded file to your support request. Send email to {0}")
    @Description("Note")
    String downloadTableNote(String mailLink);
    
    @DefaultMessage("&nbsp&nbspgenerating support data file for download... &nbsp&nbsp")
    @Description("Title")
    String downloadStatus();
    
    /**
     * Shown next to a spinner in the upload status row while a file for this ticket is being
     * generated.
     */
    @DefaultMessage("&nbsp&nbspgenerating support data file for upload to ticket #{0}... &nbsp&nbsp")
    @Description("Title")
    String downloadAndUploadStatus(Integer ticketId);
    
    @DefaultMessage("Invalid ticket number format. Use 7-digit number.")
    @Description("Action message")
    String invalidNumberFormat();
    
    @DefaultMessage("Option 2: ")
    @Description("Header prefix")
    String option2();
  }
  
  /**
   * ensureInjected in the static block adds the stylesheet once, when the class loads, before any
   * widget below uses its class names.
   */
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static{
    CSS.ensureInjected();
  }
  
  /**
   * The privileges object is read again on each UserPrivilegesSetEvent, so the upload option
   * follows whatever canUseSupport returns at that time.
   */
  public SupportHelpDialog(final UserPrivileges userPrivileges, EventBus eventBus) {
    super(true);
    super.setText(MESSAGES.title());
    super.getButton().setText(SharedMessages.MESSAGES.close());
    super.setDialogBoxMaxWidthInPx(510);

    // The footer must be built first, because createSupportDumpSection ends with a call to
    // setSupportDumpStatus that writes to the footer's status and cancel widgets.
    super.addFooterEntry(createFooter());

    super.addDialogEntry(createSupportDumpSection());
    
    // With support allowed, the upload table appears, the description switches to the two-option
    // text, and the download title gains the option2 prefix; otherwise the dialog offers download
    // only.
    eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
      @Override
      public void onSet(UserPrivilegesSetEvent event) {
        s3UploadTable.setVisible(userPrivileges.canUseSupport());
        description.setHTML(userPrivileges.canUseSupport() ? 
            MESSAGES.textGenerateDumpOptions() : MESSAGES.helpText());
        downloadTable.setTitleLabel(MESSAGES.downloadTableTitle(
            userPrivileges.canUseSupport() ? MESSAGES.option2() : ""));
      }
    });
  }

  /**
   * Hidden when created and made visible only by the privileges handler.
   */
  private Widget s3UploadTable;
  private TextBoxWithFocus supportTicketIdBox;
  private HTML downloadSupportDumpIcon;
  /**
   * Last id passed to setSupportDumpStatus, possibly null; the download icon's click handler reads
   * it when building the download URL.
   */
  private String supportDumpId;
  private HTML genForDownloadStatus;
  private Label cancelGenForDownload;
  private Button generateButton;
  private Label cancelGenForUpload;
  private Button forUploadButton;
  private HTML genForUploadStatus;
  private Label supportTicketIdBoxValidationLabel;
  private HTML description;
  private ConfigTable downloadTable;
  private Label generatedFile;

  /**
   * Carries the ticket number for generate-and-upload, or null for generate-for-download, so
   * observers can tell the two requests apart.
   */
  private final Observable<Integer> requestSupportDumpObservable = Observable.createObservable();

  public HandlerRegistration addRequestSupportDumpObservable(Observer<Integer> observer) {
    return requestSupportDumpObservable.registerObserver(observer);
  }
  /**
   * Both cancel labels notify this with null; nothing tells observers which generation they were
   * cancelling.
   */
  private final Observable<Void> cancelSupportDumpObservable = Observable.createObservable();

  public HandlerRegistration addCancelSupportDumpObservable(Observer<Void> observer) {
    return cancelSupportDumpObservable.registerObserver(observer);
  }

  /**
   * Called by the owner to mirror the server state; supportTicketId and resultCode describe an
   * upload and are null for a plain download.
   */
  public void setSupportDumpStatus(GetSupportDumpStatusResponse.Status status,
      @Nullable String supportDumpId,
      @Nullable Integer supportTicketId, @Nullable Integer resultCode) {
    this.supportDumpId = supportDumpId;
    switch (status) {
      case DONE:
        try {
          // A DONE status with a null or empty id changes no widgets; only the stored id is
          // updated.
          if (!Strings.isNullOrEmpty(supportDumpId)) {
            downloadSupportDumpIcon.setVisible(supportDumpId != null);
            // The id is parsed as a long and formatted as a medium date; if it is not numeric,
            // Long.valueOf throws and the catch below leaves the controls after this point as they
            // were.
            generatedFile.setText(MESSAGES.latestSupportDump(
                Tools.formatToDateMedium(Long.valueOf(supportDumpId))));
            generateButton.setEnabled(true);
            genForDownloadStatus.setHTML("");
            cancelGenForDownload.setVisible(false);
            forUploadButton.setEnabled(true);
            cancelGenForUpload.setVisible(false);
            // The upload result is shown only while the ticket box holds no validation error and
            // its trimmed text still equals the ticket the result belongs to, e.g. ticket 1234567
            // with the box showing " 1234567 ".
            genForUploadStatus.setVisible(supportTicketIdBoxValidationLabel.getText().isEmpty()
                && supportTicketId != null
                && supportTicketIdBox.getText().trim().equals(String.valueOf(supportTicketId))
                && resultCode != null);
            // Red is cleared first, so only the 4 and 5 cases below leave the row red.
            genForUploadStatus.setStyleName(APPStyle.getCss().red(), false);
            genForUploadStatus.setHTML("");
            if (resultCode != null) {
              // A missing ticket number is shown as an em dash in the message.
              final String supportTicketIdStr = supportTicketId != null ? 
                  String.valueOf(supportTicketId) : "\u2014";
              // The leading digit selects the message, like an HTTP status class: 201 gives 2
              // (success), 404 gives 4 and 503 gives 5 (failure), and 302 gives 3 (generic status
              // text).
              final int firstDigitErrorCode = getFirstDigit(resultCode);
              switch (firstDigitErrorCode) {
                case 2:
                  genForUploadStatus.setHTML(new SafeHtmlBuilder()
                      .append(SharedIcons.SUCCESS_CIRCLE)
                      .appendHtmlConstant(MESSAGES.uploadSuccess(
                          supportTicketIdStr)).toSafeHtml());
                  break;
                case 4:
                case 5:
                  genForUploadStatus.setHTML(
                      new SafeHtmlBuilder().append(SharedIcons.ERROR_CIRCLE)
                          .appendHtmlConstant(MESSAGES.uploadFailed(supportTicketIdStr,
                              resultCode)).toSafeHtml());
                  genForUploadStatus.setStyleName(APPStyle.getCss().red(), true);
                  break;
                default:
                  genForUploadStatus.setHTML(MESSAGES.uploadStatus(supportTicketIdStr,
                      resultCode));
                  break;
              }
            }
            supportTicketIdBox.setEnabled(true);
          }
        } catch (NumberFormatException numberFormatException) {
          // ignore
        }
        break;
      case NOT_FOUND:
        generatedFile.setText(MESSAGES.noFileAvailable());
        downloadSupportDumpIcon.setVisible(false);
        cancelGenForDownload.setVisible(false);
        generateButton.setEnabled(true);
        genForDownloadStatus.setHTML("");
        forUploadButton.setEnabled(true);
        cancelGenForUpload.setVisible(false);
        genForUploadStatus.setHTML("");
        supportTicketIdBox.setEnabled(true);
        break;
      // A null ticket id means a download-only generation, so the spinner and cancel label appear
      // in the download row; otherwise they appear in the upload row.
      case GENERATING:
        if (supportTicketId == null) {
          genForDownloadStatus.setHTML(
              new SafeHtmlBuilder().append(SharedIcons.SPINNER)
                  .appendHtmlConstant(MESSAGES.downloadStatus()).toSafeHtml());
          genForUploadStatus.setHTML("");
          cancelGenForDownload.setVisible(true);
          cancelGenForUpload.setVisible(false);
        } else {
          genForDownloadStatus.setHTML("");
          genForUploadStatus.setVisible(true);
          genForUploadStatus.setHTML(
              new SafeHtmlBuilder().append(SharedIcons.SPINNER)
                  .appendHtmlConstant(MESSAGES.downloadAndUploadStatus(supportTicketId))
                  .toSafeHtml());
          cancelGenForDownload.setVisible(false);
          cancelGenForUpload.setVisible(true);
        }
        // While generating, the ticket box and both buttons are disabled and the old file is
        // hidden, so no second request can start until DONE or NOT_FOUND re-enables them.
        supportTicketIdBox.setEnabled(false);
        generatedFile.setText(MESSAGES.noFileAvailable());
        downloadSupportDumpIcon.setVisible(false);
        generateButton.setEnabled(false);
        forUploadButton.setEnabled(false);
        break;
    }
  }

  /**
   * Divides by ten until one digit remains, e.g. 503 to 50 to 5; zero and negative numbers skip
   * the loop and are returned unchanged.
   */
  private int getFirstDigit(int number) {
    while (number >= 10) {
      number /= 10;
    }
    return number;
  }

  /**
   * Enter pressed anywhere while the dialog is previewing events closes it; the event is still
   * passed to the superclass afterwards.
   */
  @Override
  protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
    if (!event.isCanceled() && event.getTypeInt() == Event.ONKEYDOWN) {
      if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) {
        hide();
      }
    }
    super.onPreviewNativeEvent(event);
  }

  @Override
  protected void processOnClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int eventTypeAsInt) {
    return false;
  }

  /**
   * Row 0 holds the upload status with its cancel label and row 1 the download status with its
   * cancel label; the fixed 32px height keeps the footer size steady as messages come and go.
   */
  private Widget createFooter() {
    final FlexTableExtended footerTable = new FlexTableExtended(0);
    footerTable.getElement().getStyle().setHeight(32, Style.Unit.PX);
    FlexTableExtended genForUploadStatusTable = new FlexTableExtended(0);
    footerTable.setWidget(0, 0, genForUploadStatusTable);
    genForUploadStatus = new HTML();
    genForUploadStatus.addStyleName(APPStyle.getCss().label12_16_M_g());
    genForUploadStatusTable.setWidget(0, 0, genForUploadStatus);
    // Status with cancel button
    cancelGenForUpload = new Label(MESSAGES.cancelSupportDump());
    cancelGenForUpload.setVisible(false);
    cancelGenForUpload.addStyleName(APPStyle.getCss().label12_16_M_g());
    cancelGenForUpload.addStyleName(APPStyle.getCss().clickableLabel());
    cancelGenForUpload.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        cancelSupportDumpObservable.notifyObservers(null);
      }
    });
    genForUploadStatusTable.setWidget(0, 1, cancelGenForUpload);

    FlexTableExtended genForDownloadTable = new FlexTableExtended(0);
    footerTable.setWidget(1, 0, genForDownloadTable);
    genForDownloadStatus = new HTML();
    genForDownloadStatus.addStyleName(APPStyle.getCss().label12_16_M_g());
    genForDownloadTable.setWidget(0, 0, genForDownloadStatus);
    // Status with cancel button
    cancelGenForDownload = new Label(MESSAGES.cancelSupportDump());
    cancelGenForDownload.setVisible(false);
    cancelGenForDownload.addStyleName(APPStyle.getCss().label12_16_M_g());
    cancelGenForDownload.addStyleName(APPStyle.getCss().clickableLabel());
    cancelGenForDownload.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        cancelSupportDumpObservable.notifyObservers(null);
      }
    });
    genForDownloadTable.setWidget(0, 1, cancelGenForDownload);

    return footerTable;
  }

  /**
   * Ends by applying NOT_FOUND so that every widget starts in its idle state: buttons enabled, no
   * spinner, and the no-file message shown.
   */
  private Widget createSupportDumpSection() {
    final FlowPanel entryPanel = new FlowPanel();
    final Label title = new Label(MESSAGES.sectionSupportDump());
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    entryPanel.add(title);
    final FlowPanel dumpSection = new FlowPanel();
    dumpSection.setStyleName(CSS.sectionContainer());
    entryPanel.add(dumpSection);
    // Starts with the download-only help text; the privileges handler may switch it to the
    // two-option text.
    description = new HTML(MESSAGES.helpText());
    description.addStyleName(APPStyle.getCss().label14_21_R());
    dumpSection.add(description);
    s3UploadTable = createUploadTable();
    s3UploadTable.setVisible(false);
    dumpSection.add(s3UploadTable);
    dumpSection.add(createDownloadTable());
    setSupportDumpStatus(GetSupportDumpStatusResponse.Status.NOT_FOUND, null, null, null);
    return entryPanel;
  }

  private Widget createUploadTable() {
    final ConfigTable uploadTable = new ConfigTable(
        MESSAGES.uploadTableTitle(), MESSAGES.uploadTableNote());
    uploadTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(),
        Style.Unit.PX);

    // Notice about upload
    final HTML noticeLabel = new HTML(new SafeHtmlBuilder().appendHtmlConstant(
        "<table><tr><td valign='top'>").append(SharedIcons.WARNING_SQUARE_ICON).appendHtmlConstant
        ("</td>").appendHtmlConstant("<td valign='top'>" + MESSAGES.notice() +
        "</td></tr></table>").toSafeHtml());
    noticeLabel.addStyleName(APPStyle.getCss().label14_16_R());
    uploadTable.addRow(noticeLabel);

    final FlexTableExtended ticketIdTable = new FlexTableExtended(0);
    uploadTable.addRow(ticketIdTable);
    ticketIdTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndTopLabel(),
        Style.Unit.PX);
    ticketIdTable.setCellPaddingRightPx(APPStyle.getCss().marginItemAndRightLabel());
    supportTicketIdBox = new TextBoxWithFocus();
    supportTicketIdBox.addStyleName(APPStyle.getCss().inputField());
    supportTicketIdBox.addStyleName(CSS.ticketIdBox());
    // Clears a leftover validation message once the box is left empty; a non-empty box keeps its
    // message until the next button click.
    supportTicketIdBox.addBlurHandler(new BlurHandler() {
      @Override
      public void onBlur(BlurEvent event) {
        if(supportTicketIdBox.getText().trim().isEmpty()) {
          supportTicketIdBoxValidationLabel.setText("");
        }
      }
    });
    ticketIdTable.setWidget(0, 0, new ConfigEntry(
        MESSAGES.ticketFieldTitle(), supportTicketIdBox,
        APPStyle.getCss().marginItemAndTopLabel()));

    forUploadButton = new Button(MESSAGES.forUpload());
    forUploadButton.addStyleName(APPStyle.getCss().primaryButtonSmall());
    forUploadButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // The input must be exactly seven characters after trimming and parse as an int: "1234567"
        // gives 1234567, while "123456" fails the length check and "12345ab" fails parseInt, and
        // both show the validation message.
        Integer supportTicketNumber = null;
        String supportTicketNumberStr = supportTicketIdBox.getText().trim();
        try {
          if (supportTicketNumberStr.length() != 7) {
            throw new NumberFormatException();
          }
          supportTicketNumber = Integer.parseInt(supportTicketNumberStr);
        } catch (NumberFormatException nfe) {
          // On invalid input the box regains focus and any earlier upload status is hidden, so an
          // old result does not sit beside the error.
          supportTicketIdBox.setFocus(true);
          supportTicketIdBoxValidationLabel.setText(MESSAGES.invalidNumberFormat());
          genForUploadStatus.setText("");
          genForUploadStatus.setVisible(false);
        }
        // Only a valid number reaches observers; the box is disabled at once, before any
        // GENERATING status arrives.
        if (supportTicketNumber != null) {
          requestSupportDumpObservable.notifyObservers(supportTicketNumber);
          supportTicketIdBox.setEnabled(false);
          supportTicketIdBoxValidationLabel.setText("");
        }
      }
    });
    ticketIdTable.setWidget(0, 1, forUploadButton);
    ticketIdTable.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_BOTTOM);
    // Created after the blur and click handlers that use it, which is fine because they only run
    // after construction.
    supportTicketIdBoxValidationLabel = new Label();
    uploadTable.addRow(supportTicketIdBoxValidationLabel);
    supportTicketIdBoxValidationLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
    supportTicketIdBoxValidationLabel.addStyleName(CSS.supportTicketIdBoxValidationLabel());
    supportTicketIdBoxValidationLabel.getElement().getStyle().setColor(
        APPStyle.getCss().red());
    return uploadTable;
  }

  private Widget createDownloadTable() {
    // Starts without the option2 prefix; the privileges handler sets the final title, and the note
    // embeds a mailto link built from MAIL_TO_LINK.
    downloadTable = new ConfigTable(MESSAGES.downloadTableTitle(""), MESSAGES.
        downloadTableNote(new SafeHtmlBuilder().appendHtmlConstant("<a href='" +
        MAIL_TO_LINK + "'>" + "support@vendor.example" + "</a>").toSafeHtml().asString()));
    downloadTable.getElement().getStyle().setMarginTop(APPStyle.getCss().
        marginBetweenConfigTableRows(), Style.Unit.PX);

    final FlexTableExtended downloadTableStatus = new FlexTableExtended(0);
    downloadTableStatus.addStyleName(CSS.downloadPanel());
    downloadTableStatus.addStyleName(APPStyle.getCss().configTextField());
    downloadTable.addRow(downloadTableStatus);
    generatedFile = new Label();
    generatedFile.addStyleName(APPStyle.getCss().label12_16_M());
    downloadTableStatus.setWidget(0, 0, generatedFile);

    // Download icon
    downloadSupportDumpIcon = new HTML(SharedIcons.DOWNLOAD_SOLID);
    downloadSupportDumpIcon.addStyleName(APPStyle.getCss().label14_16_R());
    downloadSupportDumpIcon.addStyleName(APPStyle.getCss().clickableLabel());
    downloadSupportDumpIcon.getElement().getStyle().setFontSize(24, Style.Unit.PX);
    downloadSupportDumpIcon.setVisible(false);
    downloadSupportDumpIcon.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // The URL asks for the SUPPORT_DUMP request type with the stored supportDumpId as target,
        // and Location.replace loads it in the current page without adding a history entry.
        String url = URL.encode((new DownloadURL.Builder())
            .addRequestQuery(DownloadURL.RequestType.SUPPORT_DUMP.name())
            .addTargetQuery(supportDumpId).build().getURL());
        Window.Location.replace(url);
      }
    });
    downloadTableStatus.setWidget(0, 1, downloadSupportDumpIcon);

    generateButton = new Button(MESSAGES.forDownload());
    generateButton.addStyleName(APPStyle.getCss().primaryButtonSmall());
    generateButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // A null payload tells observers to generate a file for download only, with no upload.
        requestSupportDumpObservable.notifyObservers(null);
      }
    });
    downloadTable.addRow(generateButton);
    generateButton.getElement().getStyle().setMarginTop(APPStyle.getCss().
        marginBetweenConfigTableRows(), Style.Unit.PX);
    return downloadTable;
  }

  /**
   * Used as the href of the link in the download table note.
   */
  private static final String MAIL_TO_LINK = "mailto:support@vendor.example";
}
