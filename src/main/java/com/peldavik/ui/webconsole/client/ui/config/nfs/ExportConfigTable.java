/*
 * Edits a list of NFS export groups. Each group is an ExportGroupWidget held in a scope container
 * under the EXPORT_CONFIG key. An info message is shown while the container is empty, and a button
 * appends new groups. setData rebuilds the widgets from a list and keeps that list as the baseline
 * that hasChanges and getRemovedExportGroupIds compare against by id, while validate and
 * extractExportGroups read the widgets in container order. setReadOnly has to be called before
 * setData to reach the widgets, because each widget takes the read-only flag only when it is
 * built.
 */
package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryButton;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.configs.ExportGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class ExportConfigTable extends Composite implements HasConfigurationForm<List<ExportGroup>> {

   private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

   private NfsConfigScopeContainer exportGroupScopeContainer;
   private AddScopeEntryButton addExportGroupLabel;
   private VolumeResolver volumeResolver;
   /**
    * Last list given to setData and the baseline for the change and removal checks; it is null
    * before setData runs and after setData(null).
    */
   private List<ExportGroup> data;
   /**
    * Only widgets built later by setData read this flag; setReadOnly itself changes nothing but
    * the add button's visibility.
    */
   private boolean readOnly;
   private HTML explainingMessageExports;

   public ExportConfigTable(VolumeResolver volumeResolver) {
      this.volumeResolver = volumeResolver;
      FlowPanel flowPanel = new FlowPanel();
      flowPanel.addStyleName(APPStyle.getCss().configBox());

      ConfigTable configTable = new ConfigTable(MESSAGES.header(), null, ConfigTable.Header.H1, false);
      flowPanel.add(configTable);

      // The no-exports text contains a line break tag, so it is appended as markup next to the
      // info icon rather than as escaped text.
      this.explainingMessageExports = new HTML(new SafeHtmlBuilder().
            appendHtmlConstant("<table><tr><td valign='top'>").
            append(SharedIcons.INFO_SQUARE_ICON).
            appendHtmlConstant("</td>").
            appendHtmlConstant("<td valign='top'>" + MESSAGES.noExports() + "</td></tr></table>").toSafeHtml());
      this.explainingMessageExports.addStyleName(APPStyle.getCss().label14_16_R());
      this.explainingMessageExports.getElement().getStyle().setHeight(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
      configTable.addRow(this.explainingMessageExports);

      this.exportGroupScopeContainer = new NfsConfigScopeContainer();
      this.exportGroupScopeContainer.addScopeCell(ScopeKey.EXPORT_CONFIG);
      this.exportGroupScopeContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {
         @Override
         public void update(@Nullable EnumKeyAndValue<ScopeKey, RemovableScopeWidget> value) {
            // Runs after an entry is removed; once the last group is gone, the info message
            // returns. Only EXPORT_CONFIG is ever registered here, so any other key is rejected.
            switch (value.getKey()) {
            case EXPORT_CONFIG:
               if (exportGroupScopeContainer.getCellEntries(ScopeKey.EXPORT_CONFIG).size() == 0) {
                  explainingMessageExports.setVisible(true);
               }

               break;
            default:
               throw new IllegalStateException("Unknown scope key: " + value.getKey());
            }

         }
      });
      configTable.addRow(this.exportGroupScopeContainer);

      this.addExportGroupLabel = new AddScopeEntryButton(MESSAGES.addExportGroup()) {
         @Override
         protected void processClick() {
            // New groups start empty and editable, since the button is hidden while the table is
            // read-only; the flash style marks the added row.
            ExportGroupWidget exportGroupWidget = createExportGroupConfigWidget(null, false, volumeResolver);
            exportGroupScopeContainer.addScopeCellEntry(ScopeKey.EXPORT_CONFIG, exportGroupWidget);
            exportGroupWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
            explainingMessageExports.setVisible(false);
         }
      };

      addExportGroupLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
      addExportGroupLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
      configTable.addRow(addExportGroupLabel);

      initWidget(flowPanel);

   }

   @Override
   public void setDefaults() {
      // Clears the widgets but keeps the data baseline, so hasChanges still compares against the
      // previously set list.
      this.exportGroupScopeContainer.clearScopeCells();
      this.explainingMessageExports.setVisible(true);
   }

   @Override
   public void setData(List<ExportGroup> data) {
      // The reference is stored before any widget is built, so setData(null) also clears the
      // baseline.
      this.data = data;

      if (data == null) {
         setDefaults();
         return;
      }

      this.exportGroupScopeContainer.clearScopeCells();

      for (ExportGroup exportGroup : data) {
         exportGroupScopeContainer.addScopeCellEntry(ScopeKey.EXPORT_CONFIG,
               createExportGroupConfigWidget(exportGroup, this.readOnly, this.volumeResolver));
      }

      // An empty list leaves zero entries and shows the info message; a list of two groups hides
      // it.
      this.explainingMessageExports.setVisible(exportGroupScopeContainer.getCellEntries(ScopeKey.EXPORT_CONFIG).size() == 0);
   }

   @Override
   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
      this.addExportGroupLabel.setVisible(!readOnly);
   }

   @Override
   public boolean hasChanges() {
      // With no baseline, any entry at all counts as a change, for example one freshly added
      // group.
      if (data == null || data.isEmpty()) {
         return this.exportGroupScopeContainer.hasCellEntries(ScopeKey.EXPORT_CONFIG);
      }
      List<NfsConfigEntry> cellEntriesAsWidgets = this.exportGroupScopeContainer.getCellEntriesAsWidgets(ScopeKey.EXPORT_CONFIG);

      // Three saved groups against two widgets means something was removed, so no per-widget check
      // is needed.
      if (data.size() != cellEntriesAsWidgets.size()) {
         return true;
      }

      // An equal count is not enough: one removal plus one addition keeps the count, so each
      // widget's id must be among the saved ones and its own fields unchanged.
      Set<String> oldIds = new HashSet<>();

      for (ExportGroup exportGroup : data) {
         oldIds.add(exportGroup.getId());
      }

      for (NfsConfigEntry widget : cellEntriesAsWidgets) {
         if (!(oldIds.contains(widget.getConfigId())) || widget.hasChanges()) {
            return true;
         }
      }

      return false;
   }

   public ValidationResult validate() {
      List<NfsConfigEntry> cellEntriesAsWidgets = this.exportGroupScopeContainer.getCellEntriesAsWidgets(ScopeKey.EXPORT_CONFIG);

      // The first failing widget in container order wins, so one message is shown at a time; an
      // empty container is valid.
      for (NfsConfigEntry widget : cellEntriesAsWidgets) {
         ValidationResult validationResult = widget.validateAndGetMessage();
         if (!validationResult.isValid()) {
            return validationResult;
         }
      }

      return ValidationResult.createValid();
   }

   public List<ExportGroup> extractExportGroups() {
      List<ExportGroup> result = new ArrayList<>();
      List<NfsConfigEntry> widgets = exportGroupScopeContainer.getCellEntriesAsWidgets(ScopeKey.EXPORT_CONFIG);

      for (NfsConfigEntry widget : widgets) {
         // The cast holds because both places that add entries to this scope cell add
         // ExportGroupWidget instances.
         result.add(((ExportGroupWidget) widget).extractConfig());
      }

      return result;
   }

   public List<String> getRemovedExportGroupIds() {
      if (data == null || data.isEmpty()) {
         return Collections.emptyList();
      }

      // Saved ids minus ids still shown: saved A, B and C with only B shown yields A and C in
      // HashSet order, and a duplicated saved id is returned once.
      Set<String> removedExportGroupIds = new HashSet<>();
      for (ExportGroup exportGroup : data) {
         removedExportGroupIds.add(exportGroup.getId());
      }

      for (NfsConfigEntry widget : exportGroupScopeContainer.getCellEntriesAsWidgets(ScopeKey.EXPORT_CONFIG)) {
         removedExportGroupIds.remove(widget.getConfigId());
      }

      return new ArrayList<>(removedExportGroupIds);
   }

   /**
    * Shared by setData and the add button; a null group gives an empty widget.
    */
   private static ExportGroupWidget createExportGroupConfigWidget(ExportGroup exportGroup, boolean readOnly, VolumeResolver volumeResolver) {
      ExportGroupWidget result = new ExportGroupWidget(volumeResolver);
      result.setReadOnly(readOnly);
      result.setData(exportGroup);

      return result;
   }

   @SuppressWarnings("unused")
   public interface WidgetMessages extends Messages {
      @DefaultMessage("Export configuration")
      @Description("Header")
      String header();

      @DefaultMessage("Add Export group")
      @Description("Button")
      String addExportGroup();

      @DefaultMessage("No export groups are configured: all volumes of the tenant are mapped to subdirectories of the NFS mount<br>"
            + "(this behavior is similar to the native Peldavik client).")
      @Description("Info message, when no exports are configured.")
      String noExports();
   }

}
