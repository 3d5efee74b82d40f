/*
 * Combines a destination location picker with the copy-option list boxes in one vertical panel, so
 * a copy dialog can read both the target location and the file settings from a single widget.
 * Confirmation events raised by the location picker are re-broadcast through this widget's own
 * observable, so callers register here instead of on the inner picker. Volume restriction,
 * validation, key handling and location extraction are all passed straight to the location picker.
 * The create-behaviour and redundancy choices are read only when extractDestinationFileSettings is
 * called.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy.PeldavikLocationWidget.LocationPoint;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings.Builder;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;

import javax.annotation.Nullable;

public class CopyFileLocalDestinationWidget extends Composite {

	/**
	 * Relays confirmations from the destination picker to observers registered through
	 * addProcessConformationObserver; it carries no payload, so observers only learn that a
	 * confirmation happened.
	 */
	private final Observable<Void> processConfirmationObservable = Observable
			.createObservable();

	private PeldavikLocationWidget destinationWidget;

	private CopyFileOptionsWidget copyOptionsWidget;

	public CopyFileLocalDestinationWidget(int dialogBoxEntryWidth,
			int widgetWidth, VolumeResolver volumeResolver) {
		final VerticalPanel panel = new VerticalPanel();

		this.destinationWidget = new PeldavikLocationWidget(
				LocationPoint.DESTINATION, dialogBoxEntryWidth, widgetWidth,
				volumeResolver, null, false);
		// Without this bridge, observers registered on this widget would never hear the inner
		// picker's confirmations, because it keeps its own observable.
		this.destinationWidget
				.addProcessConformationObserver(new Observer<Void>() {
					@Override
					public void update(@Nullable Void e) {
						processConfirmationObservable.notifyObservers(null);
					}
				});
		panel.add(destinationWidget);

		this.copyOptionsWidget = new CopyFileOptionsWidget(dialogBoxEntryWidth,
				widgetWidth);
		panel.add(copyOptionsWidget);
		initWidget(panel);
	}

	public HandlerRegistration addProcessConformationObserver(
			Observer<Void> observer) {
		return processConfirmationObservable.registerObserver(observer);
	}

	public void restrictToVolume(@Nullable String volumeUuid) {
		this.destinationWidget.restrictToVolume(volumeUuid);
	}

	/**
	 * Only the destination location is checked here; the option list boxes are not part of the
	 * result.
	 */
	public ValidationResult validate() {
		return this.destinationWidget.validate();
	}

	public boolean isKeyEventConsumer(int keyCode) {
		return this.destinationWidget.isKeyEventConsumer(keyCode);
	}

	public @Nullable String getVolumeUuid() {
		return this.destinationWidget.getVolumeUuid();
	}

	public @Nullable Location extractDestination() {
		return this.destinationWidget.extractLocation();
	}

	/**
	 * Reads the current selections of both option list boxes at call time and packs them into a
	 * new settings object, so later changes in the dialog do not affect a result already returned.
	 */
	public DestinationFileSettings extractDestinationFileSettings() {
		return new Builder()
				.createBehavior(this.copyOptionsWidget.getCreateBehavior())
				.redundancySetting(
						this.copyOptionsWidget.getRedundancySettings()).build();
	}
}
