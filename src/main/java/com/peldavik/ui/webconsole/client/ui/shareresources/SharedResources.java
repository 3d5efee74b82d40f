/*
 * Builds one GWT client bundle that gathers the console's shared images and two stylesheets into a
 * single generated object, which other code reaches through the static fields at the top.
 * GWT.create produces the bundle implementation at compile time. Each image accessor maps to one
 * file in the images folder, and a few also fix a render width. Both stylesheet accessors return
 * the nested Css type, so one set of class-name and constant accessors is served by two different
 * CSS files. The shared instances are set up once, when the interface is first used.
 */
package com.peldavik.ui.webconsole.client.ui.shareresources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.LocalizableResource.Description;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.ImageResource.ImageOptions;

/**
 * Interface containing all resources.
 * This allows to make a reuse-structure for all resources which can be imported anywhere.
 * Nested subfolders have to be prepended by path relative to src folder.
 */
public interface SharedResources extends ClientBundle {
    /**
     * GWT.create resolves the implementation of this interface that GWT generates during
     * compilation. The single instance stored here is shared by every caller, and the two Css
     * constants below are taken from it.
     */
    public static final SharedResources RES = GWT.create(SharedResources.class);
    /**
     * Interface constants are set in the order they appear, so RES must stay above this line. If
     * it were moved below, RES would still be null here, sharedCss() would throw a
     * NullPointerException, and initializing the interface would fail. Holding the Css object does
     * not add its rules to the page: a CssResource's rules take effect only after ensureInjected()
     * is called on the instance.
     */
    public static final Css CSS = RES.sharedCss();
    /**
     * This constant has the same Css type and accessor names as CSS but resolves them against
     * SharedResourcesStylev1.css. Code therefore picks a look by choosing which of the two
     * constants it reads from, without changing any accessor call.
     */
    public static final Css CSS_STYLEV1 = RES.stylev1Css();

    // Loader images
    @Source("images/inline_loader.gif")
    public ImageResource loader();

    @Source("images/xtreemstorage_logo.png")
    public ImageResource peldavikLoginScreenLogo();

    @Source("images/fishes.jpg")
    public ImageResource fishes();

    @Source("images/stylev1Background.jpg")
    public ImageResource stylev1Background();

    @Source("images/icon_close.png")
    @Description("Icon in form x used to reset filter")
    public ImageResource close();

    @Source("images/mag_glass.png")
    public ImageResource magGlass();

    @Source("images/configIcon.png")
    public ImageResource menuConfigIcon();

    /**
     * The "../shareresources/" prefix goes up to the parent package and back into shareresources,
     * which is this interface's own package. These paths reach the same images folder as the plain
     * "images/..." entries. Only the prefixed paths spell out the package name, so renaming the
     * package would break them and leave the others working.
     */
    @Source("../shareresources/images/peldavikLogo.png")
    public ImageResource peldavikLogo();

    @Source("../shareresources/images/poweredByPeldavik.png")
    public ImageResource poweredByPeldavikLogo();

    @Source("../shareresources/images/stylev1Logo3.png")
    public ImageResource stylev1Logo();

    @Source("images/stylev1LoginLogo.png")
    public ImageResource stylev1LoginScreenLogo();

    @Source("images/icon_refreshloader.gif")
    @Description("Rotating loader icon for refresh button")
    public ImageResource refreshLoader();

    @Source("images/icon_refresh.png")
    @Description("Non-rotating loader icon for refresh button")
    public ImageResource refresh();

    @Source("../shareresources/images/copy18gray.png")
    @ImageOptions(width = 16)
    public ImageResource copyIcon();

    /**
     * This image is scaled to a fixed width of 24 pixels.
     */
    @Source("../shareresources/images/warningTrg24.png")
    @ImageOptions(width = 24)
    public ImageResource warningTriangleOrange24();

    @Source("../shareresources/images/warningX24.png")
    @ImageOptions(width = 22)
    public ImageResource warningXOrange20();

    @Source("../shareresources/images/questionGray16.png")
    public ImageResource questionIcon();

    /**
     * Both sort arrows are scaled to the same 12-pixel width, so one can replace the other without
     * changing the space it takes.
     */
    @Source("../shareresources/images/sortingAsc12.png")
    @ImageOptions(width = 12)
    public ImageResource sortArrowUp();

    @Source("../shareresources/images/sortingDsc12.png")
    @ImageOptions(width = 12)
    public ImageResource sortArrowDown();

    @Source("../shareresources/images/download.png")
    public ImageResource downloadIcon();

    // CSS
    @Source("../shareresources/SharedResources.css")
    public Css sharedCss();

    @Source("../shareresources/SharedResourcesStylev1.css")
    public Css stylev1Css();

    public interface Css extends CssResource {

        /* Z-indexes */

        @Description("Z-index for the fixed layers on the top level")
        public int fixedTopLayerZindex();

        @Description("Z-index for the fixed layers on the subone top level")
        public int fixedSubOneTopLayerZindex();

        /* Constants */

        @Description("left position of view content")
        public double contentLeft();

        @Description("Content background color")
        public String contentBackgroundColor();

        @Description("left margin for the elements in hierarchical representation")
        public double hierarchyMarginLeft();

        @Description("Initial container for view")
        public String container();

        @Description("Container for tools, e.g. filter, buttons, menues etc.")
        public String toolsContainerParent();

        public String toolsContainer();

        @Description("Panel with the titles for the entries of the list elements")
        public String headerContainer();

        @Description("Container for the list container")
        public String flexibleContainer();

        @Description("Container for the list of the widgets")
        public String listContainer();

        @Description("Container with borders")
        public String borderedContainer();

        /* Button styles */

        @Description("Button styles.")
        public String primaryButton();

        public String primaryButtonSmall();

        public String secondaryButtonSmall();

        public String secondaryButton();

        @Description("Default button color.")
        public String primaryButtonColor();

        public String primaryButtonSetupWizard();

        public String secondaryButtonSetupWizard();


        /* Label styles */

        @Description("Global setting for area headlines")
        public String headerAndTitle();

        @Description("Content header style")
        public String contentBoxHeader();

        @Description("Table header style")
        public String tableBoxHeader();

        public String tableBoxHeaderM();

        @Description("Scrollable panel style")
        public String tableScrollPanel();

        @Description("Label text styles: fontSize_lineHeight_fontWeight_color")
        public String fontWeightNormal();

        public String fontWeightMedium();

        public String fontWeightBold();

        /**
         * Each of these label accessors is its own selector. A new combination of size, line
         * height, weight or color therefore needs a new accessor here and a matching rule in both
         * stylesheets.
         */
        public String label18_26_M_g();

        public String label18_26_R_g();

        public String label16_18_M();

        public String label14_24_M();

        public String label14_21_R();

        public String label14_21_R_g();

        public String label14_21_M();

        public String label14_18_R();

        public String label14_17_M_g();

        public String label14_17_M();

        public String label14_17_R();

        public String label14_16_R();

        public String label14_16_M();

        public String label14_16_M_g();

        public String label13_16_M();

        public String label12_16_R();

        public String label12_18_R_g();

        public String label12_18_M_g();

        public String label12_18_B();

        public String label12_16_R_g();

        public String label12_16_M();

        public String label12_16_M_g();

        public String label11_18_M();

        public String label11_18_R();

        public String label11_16_M();

        public String label11_16_M_g();

        public String label11_16_R();

        public String label11_16_R_g();

        public String label11_22_R();

        public String label10_16_M();

        public String label10_16_R_g();

        public String label9_10_R();

        public String labelHeader_16_18();

        public String labelTableBoxHeader();

        public String labelTableBoxHeader_x();

        public String labelUppercase();

        public String labelLineHeight32();

        public String labelSetupWizard();

        public String labelError();

        public String labelWarning();

        public String labelAsIcon();

        public String labelAlignRight();

        public String labelAlignCenter();

        public String disabledMarker();

        public String disabledLabel();

        public String wordBreak();

        public String badge();

        public String errorBadge();

        public String warningBadge();

        public String badgeSecondary();


        /* Margin constants */

        @Description("Margin between active element (e.g. input field) and its top label: 4px")
        public int marginItemAndTopLabel();

        @Description("Margin between active element (e.g. input field) and its top label: 8px")
        public int marginItemAndRightLabel();

        @Description("Margin between config entries: 16px")
        public int marginBetweenConfigEntryRows();

        @Description("Margin between config entries: 24px")
        public int marginBetweenConfigEntryColumns();

        @Description("Margin between config entries: 32px")
        public int marginBetweenConfigTableRows();

        /**
         * The value comes back as a bare int with no unit, so a caller building a CSS length
         * string has to add the unit itself.
         */
        @Description("Margin of size: 56px")
        public int marginSize7();

        @Description("Margin of size: 64px")
        public int marginSize8();


        /* Colors */

        public String gray0();

        public String gray1();

        public String gray2();

        public String gray3();

        public String gray4();

        public String blue1();

        public String blue2();

        public String blue3();

        public String blue4();

        public String blue5();

        public String blue6();

        public String blue7();

        public String green();

        public String yellow();

        public String red();

        public String turquoise();

        public String graphGreen();

        public String graphBlue1();

        public String graphBlue2();

        public String graphRed();

        public String graphOrange();

        public String graphMagenta();

        public String graphYellow();

        public String graphYellow2();

        public String graphRed2();

        public String graphGray();

        public String graph4();

        public String primaryActionColor();

        public String primaryOffColor();

        public String statePanelGray();

        public String statePanelDarkGray();

        public String selectedRowColor();

        public String sensitiveTextDistortion();


        /* Chart styling */
        public int axisStrokeWidth();

        public String axis();

        public String x();

        public String y();

        public String inner();

        public String line1();

        public String line2();

        public String line3();

        public String line4();

        public String line5();

        public String line6();

        public String legends();

        public String chartContainer();

        public String chartDialogContainer();

        public String closeButton();

        /**
         * This is a separate accessor from the outer interface's magGlass(). That one returns an
         * ImageResource; this one returns the class name of a selector.
         */
        public String magGlass();

        public String legendFont();

        public String line1Legend();

        public String line2Legend();

        public String line3Legend();

        public String line4Legend();

        /* Overlays */

        public String focus();

        public String overlay();

        /* Progress bar */
        public String statusBar();

        public String statusBarFiller();

        public String statusBarValueLabel();

        public String statusBarRightSideValueLabel();

        public String progressBar();

        public String progressAnimation();

        /* Vendor area */

        public String vendorContainer();

        public String vendorLogo();

        /* Login screen */

        public String loginContainer();

        public String loginLogoTitle();

        public String loginErrorPanel();

        public String loginNameTextBox();

        public String loginPasswordTextBox();

        public String loginButton();

        public String loginLoaderPanel();

        public String ssoPanelHeader();

        /* Main menu styles */

        public String menuWidget();

        public String subMenuWidget();

        public String menuContainer();

        public String menuButtonsContainer();

        public String activeMenuEntry();

        public String activeTopLevelMenuEntry();

        public String menuEntry();

        public String menuActiveIndicator();

        public String menuHeadline();

        public String menuIcon();

        public String menuIconActive();

        public String menuCounter();

        public String menuStatus();

        public String logo();

        /**
         * The outer interface has an image accessor with the same name. The two do not conflict,
         * because this one belongs to Css and returns a class name rather than an image.
         */
        public String poweredByPeldavikLogo();

        public String clusterIndicatorGrid();

        public String clusterName();

        public String systemHealthIndicator();

        /* Submenu styles */
        public String submenueEntryContainer();

        public String subMenuEntry();

        public String selectIndicatorLeft();

        public String selectIndicatorRight();

        public String subMenuHeadline();

        public String subMenuGroupTitle();

        public String subMenuGroupSeparator();

        public String activeSubMenuEntry();

        public String subMenuPanel();

        public String submenuItemPanel();

        public String submenuTitle();

        public String submenuSeparatorPanel();

        public String submenuConfigIcon();

        public String submenuDisabledPanel();

        public String submenuGroupName();

        public String submenuGroupItemLabel();

        public String submenuGroupPanel();

        public String suggestionMenuEntry();

        public String suggestionMenuSelected();

        /* Filter widget */

        @Description("Filter widget: container")
        public String filterContainer();

        @Description("Filter widget: textbox")
        public String filterTextBox();

        @Description("Filter widget: reset-button")
        public String resetFilterButton();

        @Description("Filter widget: info line")
        public String filterInfoMessage();

        @Description("Filter widget: query indicator")
        public String filterQueryIndicator();

        @Description("Filter widget: question icon")
        public String filterQuestionIcon();


        /* Master containers */

        @Description("Style for buttons container")
        public String buttonsContainer();

        @Description("Style for large action widget position in tools container")
        public String actionWidgetPosition();

        @Description("Style for qmgmt command label")
        public String qmgmtCommandLabel();

        @Description("Style for group switch")
        public String groupSwitch();

        @Description("Style for header optionsbox")
        public String totalListOptionsBox();

        @Description("Grouping widget: container")
        public String groupingContainer();

        @Description("Grouping widget: label")
        public String groupingLabel();

        @Description("Grouping widget: checkbox")
        public String groupingCheckbox();

        @Description("Style for row height")
        public int entryRowHeight();

        @Description("Style for row")
        public String oddRowElementBackgroundColor();

        public String evenRowElementBackgroundColor();

        @Description("Style for positioning of element in the row")
        public String rowElementPosition();

        @Description("Styles for font, which can handle text overflow, if needed")
        public String rowElementLabel();

        public String rowElementLabelReveal();

        @Description("Styles for options box")
        public String rowOptionsBox();

        public String rowContextMenu();

        @Description("Style for container with ungrouped list")
        public String ungroupedContainer();

        @Description("Style for container with functions: next page, show more, etc.")
        public String functionalPanel();

        @Description("Style for group row height")
        public int groupRowHeight();

        @Description("Style for positioning of element in the group row")
        public String groupRowOptionsBox();

        @Description("Style for positioning of element in the group row")
        public String groupRowElementPosition();

        @Description("Styles for font, which can handle text overflow, if needed")
        public String groupRowElementLabel();

        @Description("Styles for group summary")
        public String groupRowSummaryWarningGrid();

        public String groupRowSummaryWarningLabel();

        public String groupRowSummaryWarningLabelValue();


        /* Styled input fields */

        @Description("Styled text input fields that change background color when active.When disabled boarder is colored as background.")
        String inputField();


        /* Styled listBox */

        @Description("Styled listBox with defined borders and color.")
        String listBox();

        /* Styled label */

        @Description("Style for clickable label")
        public String clickableLabel();

        @Description("Style for clickable label, which changes style only on hover")
        public String clickableSubtleLabel();

        @Description("Style for not-clickable label")
        public String nonclickableLabel();


        /* Styled icon */

        @Description("Style for clickable icon")
        public String clickableIcon();

        @Description("Style for clickable panel")
        public String clickablePanel();


        /* Styled dialog box */

        @Description("Style for dialog box.")
        public String dialogBoxPanel();

        @Description("Style for scrollable part of dialog box.")
        public String dialogBoxScrollPanel();

        @Description("Styled text for labels.")
        public String dialogBoxButtonPanel();

        @Description("Styled text for labels.")
        public String dialogBoxLabel();

        @Description("Styled text for item labels.")
        public String dialogBoxItemLabel();

        @Description("Styled text for item labels.")
        public String dialogBoxPolicyGridItemLabel();

        @Description("Styled text for item labels.")
        public String dialogBoxPolicyInputField();

        @Description("Styled text for item labels.")
        public String dialogBoxPolicyFlash();

        @Description("Styled listbox")
        public String dialogBoxPolicyListBox();

        @Description("Dialog's invalid entry")
        public String invalidEntry();


        /* Styled details form box */

        @Description("Styled text for title.")
        public String detailsBoxTitle();

        @Description("Styled text for labels.")
        public String detailsBoxLabel();


        /* Styled form box */

        @Description("Styled text for form title.")
        public String formBoxTitle();

        @Description("Styled text for labels.")
        public String formBoxLabel();

        @Description("Styled text for item labels.")
        public String formBoxItemLabel();

        @Description("Styled listBox for dialog box.")
        public String formBoxListBox();

        @Description("Styled listBox for dialog box without text transformation to uppercase, etc.")
        public String formBoxListBoxNoCase();

        @Description("Styled text for item labels.")
        public String formBoxEntryFlash();


        /* Configuration content */

        @Description("Container for the configuration widgets")
        public String configurationContainer();

        @Description("Style for configuration container.")
        public String configBox();

        @Description("Style for container with presave warning information.")
        public String configPreSaveInfoBox();

        @Description("Style for configuration buttons container.")
        public String configButtonBox();

        @Description("Style for configuration panel for widget.")
        public String configBoxPanel();

        @Description("Style for configuration inner panel for widget.")
        public String configBoxInnerPanel();

        @Description("Styles for configuration comment")
        public String configFieldComment();

        public String configFieldCommentBottom();

        @Description("Style for configuration text field")
        public String configTextField();

        @Description("Style for radio button group")
        public String configRadioButtonGroup();

        @Description("Style for radio button group widget")
        public String configRadioButtonGroupWidgetContainer();


        /* Styled details table box */

        @Description("Styled listBox for dialog box.")
        public String detailsLabel();

        public String detailsHeadline();

        public String detailsTable();

        public String detailsTableHeaderContainer();

        public String detailsTableContent();

        public String detailsTableFooterPanel();

        public String detailsChartContainer();


        /* Styled configuration table box */

        @Description("Style for the headline for config pages.")
        public String configHeadline();


        /* Styled Dashboard */

        @Description("Style for the dashboard element container.")
        public String dashboardElementContainer();

        public String dashboardElementHeaderContainer();

        @Description("Style for the container placing chart relevant elements, e.g. title, chart cell.")
        public String dashboardChartContainer();

        public String dashboardChartContainer2();


        @Description("Style for the cell including chart.")
        public String dashboardChartCell();

        @Description("Style for the dashboard chart title.")
        public String dashboardChartTitleLabel();

        @Description("Style for the dashboard subcontainer")
        public String dashboardSubContainer2();

        public String dashboardSubContainer22();

        @Description("Style for the dashboard subcontainer's unit label")
        @Deprecated
        public String dashboardSubContainerUnitLabel();

        @Description("Style for the dashboard subcontainer's value label")
        @Deprecated
        public String dashboardSubContainerValueLabel();

        @Description("Style for the dashboard subcontainer's chart title label")
        @Deprecated
        public String dashboardSubContainerChartTitleLabel();

        @Description("Style for the dashboard subcontainer's chart bar")
        public String dashboardSubContainerChartBar();


        /* Styled dropdown menu */

        @Description("Style for the dropdown panel of suggestion display.")
        public String suggestionDisplayPanel();

        @Description("Style for fixed (non-scrollable) drop-down menu")
        public String fixedPosition();

        @Description("Style for disabled menu element")
        public String menuElementDisabled();

        @Description("Style for menu element")
        public String menuSeparatorPanel();

        @Description("Style for menu item")
        public String menuItemPanel();

        @Description("Style for menu drop-down")
        public String menuDropDownPanel();

        @Description("Style for action menu")
        public String actionMenuContainer();

        @Description("Style for sidebar menu")
        public String sideBarMenuButton();

        /**
         * Accessor names map directly to selector names. Renaming any method here means renaming
         * the selector in both stylesheets and updating every caller.
         */
        public String sideBarIconPanel();

    }

}
