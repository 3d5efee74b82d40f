package com.peldavik.ui.webconsole.client.ui.shareresources;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Document;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedResources.Css;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.VendorName;

import javax.validation.constraints.NotNull;

/**
 * STYLE class to help with style.
 */
public class APPStyle {

    /**
     * Both sheets are also loaded as plain stylesheets by URL, next to the injected CssResource,
     * so a vendor change must touch both.
     */
    public static final String PELDAVIK_CSS_URL = "css/peldavik.css";
    public static final String STYLEV1_CSS_URL = "css/stylev1.css";

    public static final Css CSS_PELDAVIK = SharedResources.CSS;
    public static final Css CSS_STYLEV1 = SharedResources.CSS_STYLEV1;

    private static APPStyle instance;
    private static Css cssResource;

    /**
     * Runs once per page; injection, the cssResource choice and the stylesheet link all follow
     * from the single vendor lookup here.
     */
    private APPStyle() {
        // injects the css depending on the vendor name
        VendorName vendorName = getVendorNameOrDefault();
        switch (vendorName) {
        case STYLEV1:
            CSS_STYLEV1.ensureInjected();
            cssResource = CSS_STYLEV1;
            Tools.addCss(STYLEV1_CSS_URL);
            break;
        // Any vendor other than STYLEV1, including PELDAVIK and the fallback, gets the default
        // sheet.
        default:
            CSS_PELDAVIK.ensureInjected();
            cssResource = CSS_PELDAVIK;
            Tools.addCss(PELDAVIK_CSS_URL);
            break;
        }

    }

    /**
     * Lazy and unsynchronized, which is enough because GWT client code runs on one browser thread.
     */
    private static void init() {
        if (instance == null) {
            instance = new APPStyle();
        }
    }

    /**
     * Calling this forces injection first, so class names from the returned Css are styled by the
     * time they are used.
     */
    public static Css getCss() {
        init();
        return cssResource;
    }

    /**
     * Goes through init so the vendor CSS is in place even when only the resource bundle is asked
     * for.
     */
    public static SharedResources getResource() {
        init();
        return SharedResources.RES;
    }

    /**
     * This functions will return the right vendorname. Where the default value
     * is "peldavik".
     * 
     * @return vendor name read from the page ( PELDAVIK or STYLEV1 )
     */
    public static @NotNull VendorName getVendorNameOrDefault() {
        /**
         * We use these default value in case of incorrect/unknown vendor name
         * and/or failure of setting vendor name.
         */
        VendorName name = VendorName.PELDAVIK;
        // Needs an element with id "vendor" in the host page; without it getElementById yields
        // null and this line throws before any default applies.
        String setVendorName = Document.get().getElementById("vendor").getInnerText();
        // Empty or missing text gives PELDAVIK without logging.
        if (Strings.isNullOrEmpty(setVendorName)) {
            return name;
        }
        // The page text is upper-cased, so "stylev1" matches STYLEV1; any name with no enum
        // constant throws and keeps PELDAVIK.
        try {
            name = VendorName.valueOf(setVendorName.toUpperCase());
        } catch (Exception e) {
            Tools.log("Unknown vendor name. Using default.");
        }
        return name;
    }

}
