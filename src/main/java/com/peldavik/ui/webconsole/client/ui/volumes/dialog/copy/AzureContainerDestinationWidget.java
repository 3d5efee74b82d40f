/*
 * Wraps an Azure storage form in a panel so a copy dialog can check the entered container details,
 * turn them into a copy destination and get the file settings that go with it.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.config.storage.dialog.AzureStorageWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.OperationType;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.AzureContainer;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;

public class AzureContainerDestinationWidget extends Composite {

  private AzureStorageWidget azureWidget;

  public AzureContainerDestinationWidget(int labelWidth, int locationWidth) {
    VerticalPanel mainPanel = new VerticalPanel();
    azureWidget = new AzureStorageWidget(locationWidth, labelWidth, OperationType.NEW);
    mainPanel.add(azureWidget);

    initWidget(mainPanel);
  }

  public ValidationResult validate() {
    return azureWidget.validate(true);
  }

  /**
   * Reads the URL and access key from the form on each call, so edits made after validation end up
   * in the result; the Location holds only an Azure container.
   */
  public Location extractDestination() {
    return new Location.Builder()
        .azureContainer(
            new AzureContainer.Builder()
                .url(azureWidget.getUrl())
                .accessKey(azureWidget.getAccessKey())
                .build())
        .build();
  }

  /**
   * Fixed settings: an Azure destination always overwrites existing files, whatever was entered in
   * the form.
   */
  public DestinationFileSettings extractDestinationFileSettings() {
    return new DestinationFileSettings.Builder()
        .createBehavior(DestinationFileSettings.CreateBehavior.OVERWRITE_EXISTING_FILE)
        .build();
  }
}
