/*
 * Builds one horizontal row describing a top-metric entry: a formatted value, a sentence naming
 * the user, process, file or directory and volume, and an optional client phrase. The volume and
 * client names are clickable labels; a click sends a Target of type VOLUME or CLIENT with the raw
 * UUID to the observers registered through addGoToTargetObserver. All widgets are built in
 * generateWidget, which the constructor calls, and the value label is inserted at index 0, so the
 * row reads value, sentence, volume, client phrase, client.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopInfoEntry;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;

/**
 * Generate the complete metaText based on a TopMetric.
 */
public class TopInfoMetaWidget extends HorizontalPanel {
   /**
    * Stylesheet bundle shared by all instances; the static block injects it once when the class
    * loads, before any row uses rowLabel.
    */
   private static final Resources RES = GWT.create(Resources.class);
   private static final Resources.Css CSS = RES.css();
   static {
      CSS.ensureInjected();
   }

   // Fields
   private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
   /**
    * These fields are assigned only inside generateWidget; volumeLabel stays null without a volume
    * UUID, and secondText and clientLabel stay null without a client UUID.
    */
   private HTML volumeLabel;
   private HTML clientLabel;
   private HTML firstText;
   private HTML secondText;

   /**
    * Constructor.
    * 
    * @param topMetric The TopMetric to show.
    */
   public TopInfoMetaWidget(TopInfoEntry topMetric, VolumeResolver resolver, ClientRepository clientRepository) {
      this.generateWidget(topMetric, resolver, clientRepository);
   }

   /**
    * The returned registration removes the observer again.
    */
   public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
      return goToTargetObservable.registerObserver(observer);
   }

   /**
    * Generate the complete widget.
    * 
    * @param topMetric The TopMetric to show.
    */
   public void generateWidget(TopInfoEntry topMetric, VolumeResolver resolver, ClientRepository clientRepository) {
      // A null entry or TopInfo leaves the panel empty, with no value label and every label field
      // null.
      if (topMetric == null || topMetric.getTopInfo() == null) {
         return;
      }

      // The sentence widget is added before the volume label so that it precedes it, but its HTML
      // is set only later, once the volume suffix has been appended.
      firstText = new HTML();
      firstText.addStyleName(CSS.rowLabel());
      this.add(firstText);

      final TopInfo topInfo = topMetric.getTopInfo();
      String metaDataText = "";
      if (!Strings.isNullOrEmpty(topInfo.getUser())) {
         // Each part is HTML-escaped before being wrapped in bold tags; the first part present
         // gets a bare noun, and later parts get a linking phrase with two leading spaces.
         metaDataText = "user <b>" + SafeHtmlUtils.htmlEscape(topInfo.getUser().trim()) + "</b>";
      }
      if (!Strings.isNullOrEmpty(topInfo.getProcess())) {
         metaDataText += (metaDataText.isEmpty())
                  ? "process <b>" + SafeHtmlUtils.htmlEscape(topInfo.getProcess()) + "</b>"
                  : "  with process <b>" + SafeHtmlUtils.htmlEscape(topInfo.getProcess()) + "</b>";
      }
      if (!Strings.isNullOrEmpty(topInfo.getDirectory()) && !Strings.isNullOrEmpty(topInfo.getFile())) {
         // we have both set, so show the full file path
         String filePath;
         // The directory is non-empty here, so its last character exists; checking for a trailing
         // slash avoids a doubled separator, e.g. "/var/log/" or "/var/log" with "a.log" both give
         // "/var/log/a.log".
         final String lastChar = topInfo.getDirectory().substring(topInfo.getDirectory().length() - 1);
         if (lastChar.equals("/")) {
            filePath = topInfo.getDirectory() + topInfo.getFile();
         }
         else {
            filePath = topInfo.getDirectory() + "/" + topInfo.getFile();
         }
         filePath = SafeHtmlUtils.htmlEscape(filePath);
         metaDataText += (metaDataText.isEmpty()) ? "file <b>" + filePath + "</b>" : "  on file <b>" + filePath
                  + "</b>";
      }
      else if (!Strings.isNullOrEmpty(topInfo.getDirectory())) {
         metaDataText += (metaDataText.isEmpty())
                  ? "directory <b>" + SafeHtmlUtils.htmlEscape(topInfo.getDirectory()) + "</b>"
                  : "  in directory <b>" + SafeHtmlUtils.htmlEscape(topInfo.getDirectory()) + "</b>";
      }
      else if (!Strings.isNullOrEmpty(topInfo.getFile())) {
         metaDataText += (metaDataText.isEmpty())
                  ? "file <b>" + SafeHtmlUtils.htmlEscape(topInfo.getFile()) + "</b>"
                  : "  on file <b>" + SafeHtmlUtils.htmlEscape(topInfo.getFile()) + "</b>";
      }
      if (!Strings.isNullOrEmpty(topInfo.getVolumeUuid())) {
         // Falls back to the raw UUID when there is no resolver or it returns null for this UUID.
         String volumeLabelText = topInfo.getVolumeUuid();
         // resolve volumeUUID to a custom volume name
         if (resolver != null) {
            final String volumeName = resolver.getVolumeName(topInfo.getVolumeUuid());
            if (volumeName != null) {
               volumeLabelText = volumeName;
            }
         }

         // The sentence only receives the noun; the volume name itself is the separate clickable
         // label added after it.
         if (metaDataText.isEmpty()) {
            metaDataText = "volume ";
         }
         else {
            metaDataText += " on volume";
         }
         volumeLabel = new HTML("<b>" + SafeHtmlUtils.htmlEscape(volumeLabelText) + "</b>");
         volumeLabel.addStyleName(CSS.rowLabel());
         volumeLabel.addStyleName(APPStyle.getCss().clickableLabel());
         this.add(volumeLabel);

         // The click target carries the UUID, not the resolved display name.
         final String volumeUUID = topInfo.getVolumeUuid();
         volumeLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
               goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
                        GoToTargetObserver.TargetType.VOLUME, volumeUUID));
            }
         });
      }

      // Example: user root, process java and file /tmp/a.log with a volume give "user <b>root</b>
      // with process <b>java</b>  on file <b>/tmp/a.log</b> on volume", which is then prefixed
      // with an en dash; an entry with none of these set stays empty and unprefixed.
      if (!Strings.isNullOrEmpty(metaDataText)) {
         metaDataText = " \u2013&nbsp " + metaDataText;
      }
      firstText.setHTML(metaDataText);

      if (!Strings.isNullOrEmpty(topInfo.getClientUuid())) {
         // When the hostname is null or empty, the label shows the client UUID itself and the
         // phrase omits " on".
         final String clientLabelText = clientRepository.getHostname(topInfo.getClientUuid());

         secondText = new HTML();
         secondText.addStyleName(CSS.rowLabel());
         // The test sees the already-prefixed sentence, so a row that shows only a volume still
         // gets " via client".
         if (metaDataText.isEmpty()) {
            secondText.setHTML("client" + (Strings.isNullOrEmpty(clientLabelText) ? "" : " on"));
         }
         else {
            secondText.setHTML(" via client" + (Strings.isNullOrEmpty(clientLabelText) ? "" : " on"));
         }
         this.add(secondText);

         clientLabel = new HTML("<b>" + SafeHtmlUtils.htmlEscape(
                  Strings.isNullOrEmpty(clientLabelText) ? topInfo.getClientUuid() : clientLabelText) + "</b>");
         clientLabel.addStyleName(CSS.rowLabel());
         clientLabel.addStyleName(APPStyle.getCss().clickableLabel());
         clientLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
               // The UUID is read from the captured TopInfo when the click happens.
               goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
                        GoToTargetObserver.TargetType.CLIENT, topInfo.getClientUuid()));
            }
         });
         this.add(clientLabel);
      }

      // Built last but inserted at index 0, so the formatted value comes first in the row
      // whichever labels were added.
      final Label valueLabel = new Label(
               Tools.getTopMetricValueWithUnitsFormattedForDetils(topInfo.getValue(), topMetric.getMetricType()));
      valueLabel.addStyleName(CSS.rowLabel());
      this.insert(valueLabel, 0);
   }

   /**
    * css.
    */
   public interface Resources extends ClientBundle {
      @Source("css/TopInfoMetaWidget.css")
      Css css();

      public interface Css extends CssResource {
         String rowLabel();
      }
   }
}
