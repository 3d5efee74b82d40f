/*
 * Builds two list boxes, one listing every file create behaviour and one listing every redundancy
 * setting, each wrapped in a labelled dialog entry. Every item stores the enum constant's name as
 * its value and shows readable text as its label. The getters turn the selected value back into
 * the enum with valueOf, so the label text can change freely while the value stays the exact
 * constant name. Create-behaviour labels come from localised messages; redundancy labels are
 * derived from the constant names.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings.CreateBehavior;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings.RedundancySetting;

public class CopyFileOptionsWidget extends Composite {

	/**
	 * Created through GWT deferred binding; the default messages give the English text used when
	 * no translation is present.
	 */
	public static final WidgetMessages MESSAGES = GWT
			.create(WidgetMessages.class);

	public static interface WidgetMessages extends Messages {

		@DefaultMessage("File create behaviour")
		@Description("Item")
		String createBehaviour();

		@DefaultMessage("File redundancy")
		@Description("Item")
		String redundancySetting();

		@DefaultMessage("Fail if file exists")
		@Description("Item")
		String failIfFileExists();

		@DefaultMessage("Overwrite existing file")
		@Description("Item")
		String overwriteExistingFile();

		@DefaultMessage("Overwrite existing file if older")
		@Description("Item")
		String overwriteExistingFileIfOlder();
	}

	/**
	 * Both list boxes hold enum constant names as item values, which is what the getters depend
	 * on.
	 */
	private ListBoxExtended createBehaviorListBox, redundancySettingListBox;

	public CopyFileOptionsWidget(int dialogBoxEntryWidth, int widgetWidth) {
		final VerticalPanel panel = new VerticalPanel();

		this.createBehaviorListBox = new ListBoxExtended();
		this.createBehaviorListBox
				.addStyleName(APPStyle.getCss().formBoxListBox());
		this.createBehaviorListBox.getElement().getStyle()
				.setWidth(widgetWidth, Unit.PX);
		// Items follow the enum's declaration order, and each enum constant gets exactly one item.
		for (CreateBehavior behavior : CreateBehavior.values()) {
			this.createBehaviorListBox.addItem(
					convertCreateBehaviorToItemText(behavior), behavior.name());
		}
		panel.add(new DialogBoxEntry(MESSAGES.createBehaviour(),
				this.createBehaviorListBox, dialogBoxEntryWidth));

		this.redundancySettingListBox = new ListBoxExtended();
		this.redundancySettingListBox
				.addStyleName(APPStyle.getCss().formBoxListBox());
		this.redundancySettingListBox.getElement().getStyle()
				.setWidth(widgetWidth, Unit.PX);
		// The label is the constant name passed through Tools.replaceUnderscoresBySpace, while the
		// item value stays the exact name so valueOf can map it back.
		for (RedundancySetting setting : RedundancySetting.values()) {
			this.redundancySettingListBox.addItem(
					Tools.replaceUnderscoresBySpace(setting.name()),
					setting.name());
		}
		panel.add(new DialogBoxEntry(MESSAGES.redundancySetting(),
				this.redundancySettingListBox, dialogBoxEntryWidth));

		initWidget(panel);
	}

	private static String convertCreateBehaviorToItemText(
			CreateBehavior createBehaviour) {
		// Any create behaviour without a case here reaches the default branch and throws, and
		// because the constructor labels every enum value, that exception would be thrown while
		// the widget is being built.
		switch (createBehaviour) {
		case FAIL_IF_FILE_EXISTS:
			return MESSAGES.failIfFileExists();
		case OVERWRITE_EXISTING_FILE:
			return MESSAGES.overwriteExistingFile();
		case OVERWRITE_EXISTING_FILE_IF_OLDER:
			return MESSAGES.overwriteExistingFileIfOlder();
		default:
			throw new IllegalStateException("Unknown file create behavior: "
					+ createBehaviour);
		}
	}

	public CreateBehavior getCreateBehavior() {
		// Maps the stored constant name back to the enum; valueOf throws IllegalArgumentException
		// if the selected value does not match any constant name.
		return CreateBehavior.valueOf(this.createBehaviorListBox
				.getSelectedValue());
	}

	public RedundancySetting getRedundancySettings() {
		return RedundancySetting.valueOf(this.redundancySettingListBox
				.getSelectedValue());
	}

}
