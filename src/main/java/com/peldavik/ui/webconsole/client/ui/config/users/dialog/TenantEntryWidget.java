/*
 * A dialog row for a tenant feature, laid out like the group row but holding a tenant suggestion
 * box whose oracle comes from the tenant resolver. setData shows a tenant id together with its
 * resolved name, and getTenant reads the chosen value back as a tenant id, which may be null.
 * isKeyEventConsumer lets the caller ask whether the box itself handles a given key.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox;

import javax.annotation.Nullable;

public class TenantEntryWidget extends UserFeatureEntryWidget implements UserFeatureEntryWidget.UsersTenantEntry {

    /**
     * Set by createValueWidget while the base constructor runs, so it is non-null once
     * construction ends. It needs no initializer, because one would run after super() and
     * overwrite the box with null.
     */
    private TenantSuggestionBox suggestionBox;

    public TenantEntryWidget(UserFeature userFeature,
                             TenantResolver tenantResolver,
                             int nameLabelWidth,
                             int valueWidth) {
        super(userFeature, tenantResolver, nameLabelWidth, valueWidth);
    }

    public void setData(String tenantId) {
        // Re-enables the box on every call. A null id clears the text and skips the resolver
        // lookup.
        suggestionBox.setEnabled(true);
        if (tenantId != null) {
            suggestionBox.setText(tenantId, tenantResolver.getTenantName(tenantId));
        } else {
            suggestionBox.setText("");
        }
    }

    @Nullable
    public String getTenant() {
        return suggestionBox.getValueAsTenantId();
    }
    public void setFocus(boolean focused) {
        suggestionBox.setFocus(focused);
    }

    public boolean isKeyEventConsumer(int keyCode) {
        return suggestionBox.isKeyEventConsumer(keyCode);
    }

    @Override
    protected String defineItemName(UserFeature userFeature) {
        if (userFeature == UserFeature.ADMIN_OF_TENANT) {
            return "Admin of tenant";
        } else if (userFeature == UserFeature.MEMBER_OF_TENANT) {
            return "Member of tenant";
        }

        return "";
    }

    @Override
    protected Widget createValueWidget(TenantResolver tenantResolver, int valueWidth) {
        suggestionBox = new TenantSuggestionBox(TenantSuggestionBox.InputType.NAME);
        suggestionBox.setOracle(tenantResolver.getTenantIds(), tenantResolver);
        suggestionBox.addStyleName(APPStyle.getCss().inputField());
        suggestionBox.getValueBox().getElement().getStyle().setWidth(valueWidth, Style.Unit.PX);
        // Runs after setOracle, since the single-suggestion check depends on the tenant ids loaded
        // two lines above.
        suggestionBox.presetValueIfOnlyOneSuggestion();
        return suggestionBox;
    }
}
