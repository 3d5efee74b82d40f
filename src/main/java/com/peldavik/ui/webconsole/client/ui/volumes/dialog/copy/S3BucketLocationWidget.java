/*
 * Wraps an S3BucketWidget as a copy location form. The inner widget's show-centered notifications
 * are forwarded to this widget's own observers. validate always includes a connection check.
 * extractLocation wraps the bucket the inner widget builds, and extractDestinationFileSettings
 * always requests overwriting existing files.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.storage.dialog.S3BucketWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.OperationType;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;

/** Allows the user to configure S3 bucket information for an S3 copy location. */
public class S3BucketLocationWidget extends Composite {
  /**
   * Re-fires the inner widget's show-centered events, so a parent only needs to observe this
   * wrapper.
   */
  private final Observable<Void> showCenteredObservable =
      Observable.createObservable();

  private S3BucketWidget s3BucketWidget;

  public S3BucketLocationWidget(int leftColumnWidth, int rightColumnWidth) {
    VerticalPanel basePanel = new VerticalPanel();

    // OperationType.NEW is passed because this form always describes a new bucket entry.
    s3BucketWidget =
        new S3BucketWidget(rightColumnWidth, leftColumnWidth, OperationType.NEW);
    s3BucketWidget.addShowCenteredObserver(new Observer<Void>() {
      @Override public void update(Void nothing) {
        showCenteredObservable.notifyObservers(nothing);
      }
    });

    basePanel.add(s3BucketWidget);

    initWidget(basePanel);
  }

  public HandlerRegistration addShowCenteredObserver(Observer<Void> observer) {
    return showCenteredObservable.registerObserver(observer);
  }

  public ValidationResult validate() {
    // The connection is checked as part of validation, not just the field contents.
    return s3BucketWidget.validate(/* validateConnection */ true);
  }

  public Location extractLocation() {
    return new Location.Builder()
        .s3Bucket(s3BucketWidget.extractS3Bucket())
        .build();
  }

  /**
   * Fixed settings: existing files are overwritten and no redundancy setting is given.
   */
  public DestinationFileSettings extractDestinationFileSettings() {
    return new DestinationFileSettings.Builder()
        .createBehavior(DestinationFileSettings.CreateBehavior.OVERWRITE_EXISTING_FILE)
        .build();
  }
}
