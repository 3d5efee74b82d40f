/*
 * Shows the terms-and-conditions step of the setup wizard and lets the wizard move on only after
 * the user turns on the agreement switch. The constructor builds three widgets in order: a
 * localized HTML block holding the terms, the agreement switch, and a Next button. Each is handed
 * to the superclass, which places it. An observer on the switch keeps the button's enabled state
 * equal to the switch value, and pressing Next, by mouse or through handleKeyEvent, publishes a
 * NEXT direction to the page's observers instead of navigating itself. isAgreementAccepted and
 * getVersion let callers read whether the user agreed and which revision of the terms was shown,
 * while the nested interfaces supply the localized strings and the stylesheet, which GWT binds at
 * compile time.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard.pages;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.utils.Navigator;

/**
 * Setup wizard page that shows the terms and conditions. The "Next" button is
 * only enabled while the agreement switch is turned on.
 */
public class AgreementPage extends SetupWizardPage {
  /**
   * GWT.create binds to the generated message implementation for the current locale, so all labels
   * here follow locale selection rather than the default strings below.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Generated ClientBundle implementation shared by all instances of the page. Static field
   * initializers run in the order they are written, so this field must stay above CSS. CSS calls
   * RES.css() while the class is being initialized, and if the two declarations were swapped, RES
   * would still be null at that moment and class initialization would fail with a
   * NullPointerException. The static block further down depends on CSS in the same way, so the
   * order is RES, then CSS, then the block.
   */
  private static final Resources RES = GWT.create(Resources.class);
  /**
   * The Css accessor is read once and shared by every instance. Its class names are only valid
   * after the stylesheet has been injected.
   */
  private static final Resources.Css CSS = RES.css();
  /**
   * The one button this page adds. It is assigned once in the constructor, after the switch and
   * its observer are already set up. Three places read it: the switch observer, which copies the
   * switch value into its enabled state; the constructor, which seeds that state; and
   * handleKeyEvent, which clicks it programmatically. Those last two both assume the constructor
   * has completed, because the field is null until the button is created.
   */
  private Button nextButton;
  /**
   * Holds the single agreement switch, and its live value is the only record of acceptance on this
   * page. No separate boolean is kept. The initial enabled state of the button, the observer that
   * follows later changes, the keyboard shortcut and isAgreementAccepted all read this widget
   * directly. Because of that, they all agree at any moment without extra synchronization code.
   */
  private SwitchEntry agreeSwitch;
  /**
   * Revision label for the terms shown by this page, exposed as a public constant so other code
   * can read it without creating the page. A static final String initialized with a literal is a
   * compile-time constant. Java inlines such constants into every class that references the field
   * directly, so after this value is changed, those classes must be recompiled, or they keep the
   * old text. Code that reads it through getVersion on an instance gets the value compiled into
   * this class instead.
   */
  public static final String VERSION_OF_TC = "August 14, 2020";

  static {
    // Runs once, when the class is loaded and before any constructor runs. This way the eulaText
    // class name used below always refers to injected rules. Injecting again would be unnecessary,
    // because ensureInjected is idempotent.
    CSS.ensureInjected();
  }

  /**
   * Builds the page in display order: the terms text, then the agreement switch, then the Next
   * button. Content widgets and buttons are added through the superclass, which owns their
   * placement.
   */
  public AgreementPage() {
    // Passes the localized title to the superclass constructor. Java requires the super call to be
    // the first statement, before any instance field is set, so only static members such as
    // MESSAGES can supply its argument. The fields nextButton and agreeSwitch are still null at
    // this point. If the superclass constructor calls an overridable method of this class, that
    // method must not depend on them.
    super(MESSAGES.title());
    // The widget is created empty and filled on the next lines. Its content is the terms message,
    // which is one block of markup, so a single HTML widget holds the whole document instead of
    // one widget per section. Scrolling, width and typography for that block are governed by the
    // style names added below, not by anything set on this object in code.
    HTML html = new HTML();
    // The message is inserted as raw HTML, not escaped text. Any translation of eulaText must
    // therefore stay well-formed markup, or the page layout breaks.
    html.setHTML(MESSAGES.eulaText());
    // The terms block is the first content widget, so it sits above the switch that follows it.
    // Adding the widget before its style names are set does not matter, because addStyleName
    // changes the class attribute of the same element whether or not the element is already
    // attached, and the browser restyles it when the classes change.
    super.addContentWidget(html);
    // Three style names are stacked. The page-specific eulaText class comes from this page's own
    // bundle, and the other two are shared typography classes from the application style.
    html.addStyleName(CSS.eulaText());
    // Adds a shared typography class from the application style on top of the page-specific class.
    // The order of these addStyleName calls does not decide which rule wins when two classes set
    // the same property. In CSS that is decided by selector specificity and then by the order of
    // the rules in the stylesheets, not by the order of names in the class attribute.
    html.addStyleName(APPStyle.getCss().label14_21_R());
    // Adds the setup-wizard label class as the third style name on the terms block. All three
    // classes apply at once, and each is only effective if its stylesheet is loaded. The page's
    // own class is covered by the static ensureInjected call, while the two shared classes rely on
    // whatever injects the application stylesheet.
    html.addStyleName(APPStyle.getCss().labelSetupWizard());

    // Creates the agreement switch with its localized label. Its starting value is not set here,
    // so the Next button starts in whatever state the switch reports by default. The constructor
    // copies that value into the button explicitly below. Setting the switch value
    // programmatically anywhere in this constructor would have to happen after the button exists,
    // because the observer added below writes to nextButton.
    agreeSwitch = new SwitchEntry(MESSAGES.agree());
    // Applies a shared label class to the switch entry. It is a different size class from the one
    // used on the terms block, so the switch label and the terms text can be styled independently,
    // even though both come from the same shared style.
    agreeSwitch.addStyleName(APPStyle.getCss().label14_16_R());
    // The top margin comes from the shared config-row spacing value, in pixels. This keeps the
    // switch spaced like other config rows instead of using a fixed number here.
    agreeSwitch.getElement().getStyle()
               .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    // The handler reads nextButton, which is only assigned further down. This works because value
    // changes arrive only after the constructor has finished. If the switch ever fired a change
    // during construction, before the button exists, this would throw a NullPointerException. Keep
    // the button creation ahead of anything that can toggle the switch.
    agreeSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
      // Implements the single callback of the observer, which receives the new switch value as a
      // Boolean. The value is auto-unboxed when passed to setEnabled, which takes a primitive
      // boolean. A null value would therefore throw a NullPointerException here, so the switch
      // must only report true or false. For example, turning the switch on delivers true, and the
      // button becomes clickable.
      @Override
      public void update(Boolean b) {
        // Keeps the button's enabled state equal to the switch value, so Next can only be pressed
        // while the agreement is on. Turning the switch off again disables the button.
        nextButton.setEnabled(b);
      }
    });

    // Adds the switch as the second content widget, directly below the terms block. The observer
    // is already attached at this point, so no user toggle can happen while the widget is visible
    // but unobserved. The widget only becomes interactive once the page is displayed, which is
    // after this constructor returns.
    super.addContentWidget(agreeSwitch);
    // Creates the Next button with its localized label, which comes from the same message bundle
    // as the title and the switch label. After this line, the nextButton field is non-null, and
    // from here on the observer's write and handleKeyEvent's click are both valid.
    nextButton = new Button(MESSAGES.next());
    // Seeds the initial enabled state from the switch. The change handler only covers later
    // changes, so without this the button could start enabled while the switch is off.
    nextButton.setEnabled(agreeSwitch.getValue());
    // Gives the button the setup wizard's primary-button look. This affects only appearance:
    // clickability comes from setEnabled, which the constructor seeds and the switch observer
    // updates. A disabled button keeps this class, and any dimming of a disabled button has to
    // come from the stylesheet.
    nextButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
    // Registers the single click handler of the button. handleKeyEvent also reaches this handler,
    // through nextButton.click(), so mouse clicks and the keyboard shortcut share one publish step
    // and produce the same NEXT notification. Adding a second click handler would make each click
    // run both handlers.
    nextButton.addClickHandler(new ClickHandler() {
      // The ClickEvent argument is not read. Only the fact of a click matters, so clicks with
      // modifier keys, a double click, or a programmatic click all publish the same single NEXT
      // direction, and a double click sends it twice. directionObservable is not declared in this
      // class, so it is inherited from the superclass, and its observers receive the notification.
      @Override
      public void onClick(ClickEvent event) {
        // Navigation is not done here. The page only publishes NEXT to its direction observers,
        // and whoever listens decides where the wizard goes.
        directionObservable.notifyObservers(Navigator.Direction.NEXT);
      }
    });
    // The button is added last, so it appears after the switch in the button area managed by the
    // superclass.
    super.addButton(nextButton);
  }

  /**
   * Keyboard shortcut for Next. It repeats the same acceptance check that governs the button's
   * enabled state, so a key press can never advance the wizard while the agreement is off. When
   * the check fails, the call does nothing.
   */
  public void handleKeyEvent() {
    // Takes no event, so mapping a physical key to this action is the caller's job. It must only
    // be called after construction, because it reads both fields. Example: with the switch off,
    // isAgreementAccepted returns false and the method returns without effect. With the switch on,
    // nextButton.click() fires the click handler once, and NEXT is published once to the direction
    // observers.
    if (isAgreementAccepted())
      nextButton.click();
  }

  /**
   * Reads the live switch value every time, rather than a cached flag. Callers therefore always
   * see the current state, including after the user turns the switch off again.
   */
  public boolean isAgreementAccepted() {
    // Returns the switch state at the moment of the call. The constructor reads the same state to
    // seed the button, and handleKeyEvent calls this method before clicking. A caller that records
    // acceptance should call this together with getVersion, so the stored state and revision come
    // from the same moment.
    return agreeSwitch.getValue();
  }

  /**
   * Returns the revision identifier of the terms this page shows, so an acceptance can be recorded
   * together with the revision it applied to. The constant and the "Last revised" line inside
   * eulaText are separate literals. When the terms text changes, both have to be updated together,
   * or acceptances would be recorded against the wrong revision.
   */
  public String getVersion() {
    // Returns the static constant from an instance method, so every page instance reports the same
    // revision, and each call returns the same String object. Because the value is read inside
    // this class, callers that go through this method never keep a stale inlined copy after the
    // constant changes. Only this class has to be recompiled.
    return VERSION_OF_TC;
  }

  /**
   * Localizable strings for this page. Default messages follow GWT Messages formatting. In that
   * format, curly braces mark placeholders and plain apostrophes are quote characters. Text added
   * to these messages must avoid both, or escape them, to render literally.
   */
  public interface WidgetMessages extends Messages {
    /**
     * The Description annotation is only a hint for translators and does not change the rendered
     * text.
     */
    @LocalizableResource.Description("Title label")
    @DefaultMessage("Peldavik Terms and Conditions")
    String title();

    /**
     * The whole terms document is a single HTML message, wrapped in one div and built from nested
     * ordered lists. Section cross-references inside the text depend on list order, so entries
     * must not be reordered or dropped without updating those references. The typographic quotes
     * and apostrophes used throughout avoid the special meaning a plain apostrophe has in message
     * formatting.
     */
    @LocalizableResource.Description("Peldavik terms and conditions. Version 2 - August 14, 2020."
        + " Copied from https://www.storage-vendor.example/legal/terms-and-conditions-v2.html")
    @DefaultMessage("<div class=\"col-md-8 col-md-offset-2\">\n" + "   <p>Last revised: August 14, 2020</p>\n" +
        "   <p>These terms and conditions (these “<b>Terms and Conditions</b>”) set forth herein, together with any Cover Pages (collectively, this “<b>Agreement</b>”), constitute the full and complete agreement between you (the “<b>Licensee</b>”) and Peldavik Inc., a Delaware corporation (“<b>Peldavik</b>”).  By using the Software or otherwise indicating your acceptance to these Terms and Conditions, you agree (i) you have read and understand this Agreement; (ii) you are bound by this Agreement; (iii) this Agreement is valid and enforceable against you; and (iv) to the extent you are using the Software on behalf of a business entity you have the power and authority to bind that business entity to this Agreement.  We use the term “you” to refer to you as an individual and to any business entity for which you are acting as an agent or representative.</p>\n" +
        "   <ol>\n" + "      <li>\n" +
        "         <b>Grant of License</b>. Subject to the terms and conditions of this Agreement, Peldavik grants the Licensee a worldwide, non-exclusive, revocable, limited, non-transferable, non-sublicensable license during the Term:\n" +
        "         <ol>\n" +
        "            <li>to install and use, and to permit its Internal Users to install and use, the Server Software on the Licensee’s Authorized Systems;</li>\n" +
        "            <li>to install and use the Client Software on the Licensee’s Authorized Systems to interact with the Server Software; and</li>\n" +
        "            <li>to permit its Authorized Users to install and use the Client Software on their Authorized Systems to interact with the Server Software.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Use of Software.</b>\n" +
        "         <ol>\n" +
        "            <li>Authorized Users.  The Licensee shall inform all Authorized Users of the restrictions set forth herein, including without limitation those provisions relating to Intellectual Property Rights, confidentiality, disclaimer of warranties and limitations of liability.  The Licensee will not make any representations or warranties on behalf of Peldavik regarding the Software.  The Licensee shall be responsible for all acts and omissions of Authorized Users in connection with the Software.  The Licensee agrees to secure and protect all copies of the Software in a manner consistent with the Licensee’s obligations hereunder.</li>\n" +
        "            <li>Restrictions. Except as expressly permitted herein, the Licensee shall not, and shall not permit others to: (i)&nbsp;reproduce, publish, disclose or copy any portion of the Software or the Documentation, except for (A) a reasonable number of instances of the Software that are generated on Authorized Systems through normal operation in compliance with this Agreement and the Documentation, and (B) one archival copy solely for backup and disaster recovery purposes; (ii)&nbsp;remove any copyright or other Intellectual Property Rights notice from the Software or the Documentation; (iii)&nbsp;decompile, disassemble or reverse engineer the Software other than as expressly permitted by law (in which case the end results of such activities shall be the Confidential Information and intellectual property of Peldavik, and the Licensee hereby assigns all right, title and interest therein to Peldavik); (iv) assign, sublicense, transfer, sell, resell, rent or lease the Software or the Documentation, or any part thereof, without the prior written consent of Peldavik; (v) publish results of any storage benchmark or storage comparison tests run on Software or any other test that names or references Peldavik to any third party without the prior written consent of Peldavik; (vi) alter, modify, adapt or create any derivative work based upon the Software or the Documentation without the prior written authorization of Peldavik, or (vii) use the Software in any illegal or unethical manner or for illegal or unethical purposes.  The Licensee shall comply with, and shall ensure that all Authorized Users comply with, any limitations on the maximum Usage set forth on the Cover Page. Peldavik reserves the right to limit the number of License Keys granted to any one Licensee or group of affiliated Licensees at any time in its sole discretion.</li>\n" +
        "            <li>Records and Examinations.  The Licensee agrees to make, and to maintain until the expiration of six years after the last payment under this Agreement is due, complete books, records and accounts regarding this Agreement and the Licensee’s performance hereunder.  Peldavik or its third-party representatives shall have the right, not more than once every six months and on at least five days’ notice, to examine such books, records and accounts during the Licensee’s normal business hours to verify the Licensee’s compliance with this Agreement.  The Licensee agrees to remedy immediately any non-compliance with this Agreement disclosed by such examination.  If the examination discloses underpayment of fees greater than 5% of those due hereunder, then the Licensee shall additionally pay all costs of such examination.  At Peldavik’s request, the Licensee shall provide Peldavik with a list of all copies and locations of the Software and the Documentation.</li>\n" +
        "            <li>Unintended Uses.  The Software is not designed, manufactured or intended for use as a security device, and should be installed and operated in connection with Licensee’s firewalls and other appropriate security measures.  The Licensee is responsible for determining all security requirements necessary and appropriate for securing the Licensee’s network and computer systems and the operation of the Software in connection therewith.  The Software is not designed, manufactured or intended for use in any environment in which the failure of the Software could lead to death, personal injury, or severe physical or environmental damage, such as in the design or operation of nuclear facilities, aircraft navigation or communication systems, air traffic control, direct life support machines, or weapons systems or in the on-line control of equipment in any hazardous environment requiring fail-safe performance.  Peldavik, its licensors and suppliers specifically disclaim any express or implied warranty of fitness for the foregoing activities, and the Licensee represents and warrants to Peldavik that the Licensee will not use the Software for such activities.</li>\n" +
        "            <li>Monitoring; Usage and License Keys.  The Software may provide to Peldavik information regarding the systems on which the Software is installed, including without limitation available system resources (such as installed disk space and number of processors) and usage (such as used disk space and data throughput).  Peldavik may monitor and obtain such data from time to time during the Term, and may use such data for the development and testing of its products and to confirm that the Licensee’s and Authorized Users’ installation and use of the Software is in compliance with this Agreement, including any limitations on Usage set forth on the Cover Page.</li>\n" +
        "            <li>Third Party Software.  Third Party Software required for use of the Software set forth on the Cover Page can be found at https://support.vendor.example/docs/3/latest/third_party_software_license.html. The Licensee may already have or may be required to download or otherwise obtain such Third Party Software in order for the Licensee to use the full functionality of the Software.  Third Party Software is protected by copyright and other Intellectual Property Rights of Third Party Software licensors.  The Licensee’s use of such Third Party Software shall be subject to the license terms and conditions under which such Third Party Software is made available.  In the event of any conflicts between this Agreement and any applicable third party license terms, as to that specific component only and to the extent of such conflict, the terms of the applicable third party license agreement shall control.</li>\n" +
        "            <li>Community and Demo Versions.  Peldavik reserves the right to limit the functionality of each of the Community Version and Demo Version of the Software at any time in its sole discretion with or without notice, including without limitation making certain versions or updates unavailable, or otherwise discontinuing to offer the Community Version and Demo Version of the Software. Peldavik further reserves the right to make each of the Community Version and Demo Version unavailable to any particular Licensee for any reason and at any time in its sole discretion, with or without notice to such Licensee.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li><b>Delivery and Installation.</b>  Upon your acceptance of the terms and conditions of this Agreement, Peldavik will make available to you the Software, the Documentation and, to the extent you have requested a Commercial License Key or a Community License Key, the applicable License Key for download.  The Licensee will be responsible for installation of the Software, and will install the Software only on appropriate computer hardware and operating systems in accordance with the specifications in the Documentation.  Any installation, deployment or configuration services that the Licensee requests Peldavik to provide, unless expressly set forth on the Cover Page, shall be provided (if at all) pursuant to Section&nbsp;5(d) of this Agreement.</li>\n" +
        "      <li>\n" +
        "         <b>Payments and Fees.</b>\n" +
        "         <ol>\n" +
        "            <li>Fees.  To the extent you are using a Commercial Version of the Software, you shall pay Peldavik the fees set forth on the Cover Page (the “Fees”) in accordance with the terms and conditions set forth therein and herein.  The Licensee’s failure to comply with the payment terms set forth herein constitutes a material breach of this Agreement.  To the extent you are using the Demo Version or the Community Version of the Software, Peldavik is providing the Software to you free of charge in accordance with the terms and conditions of this Agreement.</li>\n" +
        "            <li>Taxes.  Any federal, state, local or foreign sales, use, or other taxes (excluding only taxes based on Peldavik’s net income), assessments, or other governmental fees or charges relating to or arising out of this Agreement (collectively, “Taxes”) shall be paid by the Licensee.  If Peldavik is required to pay any Taxes, the Licensee shall reimburse Peldavik for those payments.</li>\n" +
        "            <li>Invoices and Payment.  All amounts payable by the Licensee to Peldavik under this Agreement shall be payable in full within 30 days following the date of Peldavik’s invoice therefor.  Any amounts payable by the Licensee hereunder which remain unpaid after the due date shall be subject to a late charge equal to the lesser of (i) 1.5% per month or (ii) the highest amount permitted under applicable law. The Licensee agrees to pay applicable media and shipping charges, wire transfer fees and currency conversion fees.</li>\n" +
        "            <li>NON-REFUNDABLE.  EXCEPT AS OTHERWISE EXPRESSLY SET FORTH IN THIS AGREEMENT, ALL FEES PAID HEREUNDER ARE NON-REFUNDABLE.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Support Services.</b> This Section 5 shall apply solely to the extent the Licensee has a Commercial Version of the Software as set forth on the Cover Page.\n" +
        "         <ol>\n" +
        "            <li>Support Services.  Subject to the Support Conditions (as defined below), during the Term Peldavik agrees to provide the Licensee with the support and maintenance services set forth in Exhibit&nbsp;A attached hereto (the “Support Services”).  The Support Services do not include multi-tiered technical support, and any support services not expressly set forth in Exhibit&nbsp;A shall be made available only pursuant to a separate agreement with Peldavik and for additional fees, if at all.</li>\n" +
        "            <li>\n" +
        "               Support Conditions.\n" +
        "               <ol style=\"list-style-type:lower-roman\">\n" +
        "                  <li>Peldavik’s obligation to provide Support Services is subject to the following conditions (“Support Conditions”): (A) the Licensee shall have paid all Fees then due hereunder; (B) the Software is being used by the Licensee and all Authorized Users in accordance with the terms and conditions of this Agreement; (C) the release of the Software being used by the Licensee is the most recent release provided or made available by Peldavik hereunder, and the Licensee has installed all bug fixes and updates provided or made available by Peldavik hereunder; and (D) the Licensee shall have provided Peldavik with all information reasonably requested by Peldavik from time to time in connection with Peldavik’s performance of Support Services.</li>\n" +
        "                  <li>If the Licensee requests that Peldavik provide Support Services under circumstances where Peldavik is aware that a Support Condition has not been satisfied, then Peldavik will notify the Licensee prior to performing the requested Support Services.  If Peldavik provides Support Services to the Licensee where a Support Condition has not been satisfied, or if Peldavik determines that the problem reported by the Licensee resulted from problems with the Licensee’s computer equipment, operating systems or other system software, or from problems with any other software, network or database not provided by Peldavik upon which the applicable Software relies or with which the applicable Software interfaces or is interdependent, then such services will be deemed not to be Support Services hereunder.  In such case, the Licensee will pay to Peldavik a separate fee based on the services provided and Peldavik’s then-current rates for such services pursuant to Section&nbsp;5(d).  Acceptance of such fee shall not be deemed to constitute a waiver of any failure to pay fees otherwise due hereunder or other breach of this Agreement.</li>\n" +
        "               </ol>\n" +
        "            </li>\n" +
        "            <li>Cessation of Platform Support.  Upon three months’ notice to the Licensee, Peldavik may elect to cease support of the Software on a particular operating system or other platform.  Following the effective date of cessation, Peldavik will no longer be required to provide Support Services for the use of the Software on the operating system or platform, and the Documentation will be deemed to be modified to eliminate references to that operating system or platform in the specifications therein.</li>\n" +
        "            <li>Other Services.  Except for the Support Services, all installation, deployment, configuration, training, implementation, consulting, planning, and other services provided by Peldavik to the Licensee will be billed by Peldavik to the Licensee at Peldavik’s then-current standard rates, including reasonable travel expenses, for the services so provided.  Except for services set forth on the Cover Page or in a statement of work entered into hereunder, Peldavik may determine in its sole discretion whether or not to provide any additional services requested by the Licensee.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Intellectual Property Rights.</b>\n" +
        "         <ol>\n" +
        "            <li>Peldavik Ownership Rights.  As between the parties, Peldavik owns and retains all right, title and interest in and to the Software and the Documentation and all copies, derivative works and modifications thereof, including all Intellectual Property Rights therein.  The Licensee shall have no rights therein other than the limited licenses expressly granted hereunder.  Peldavik reserves all rights not expressly granted by it under this Agreement.</li>\n" +
        "            <li>Licensee Data.  Subject to Peldavik’s rights set forth in Section&nbsp;6(a), the Licensee shall retain all right, title and interest in and to all of the Licensee’s data and content that the Licensee accesses and stores via its use of the Software (the “Licensee Data”).  Licensee represents and warrants that it has, and hereby grants Peldavik, all necessary rights with respect to the Licensee Data solely to enable Peldavik to perform its obligations under this Agreement and take such further actions as may be requested by Licensee from time to time.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Confidentiality.</b>\n" +
        "         <ol>\n" +
        "            <li>Confidential Information.  Each party agrees not to disclose or use Confidential Information of the other party except to the extent required to implement, maintain, and support the Software or the Documentation for the Licensee’s use under this Agreement.  Notwithstanding the foregoing, a party may disclose Confidential Information of the other party to those employees and contractors of the first party who (i) are directly involved in the performance of this Agreement; and (ii) have been made aware of the information’s confidential nature and are under a contractual restriction on non-use, non-disclosure and proper treatment of Confidential Information.  The receiving party shall at all times maintain the disclosing party’s Confidential Information in confidence in the same manner and to the same extent as the receiving party protects its own confidential information of a similar nature (which shall in no event be less than a reasonable degree of care).  Confidential Information shall not include information that (a) was in the receiving party’s possession without confidentiality restriction prior to disclosure hereunder, (b) is or has become generally available to the public through no act or omission of the receiving party or (c) has been rightfully received by the receiving party from a third party without restriction on use or disclosure.  Either party may disclose Confidential Information to the extent required by applicable law, subpoena or judicial order, provided that such party provides the other party with as much prior notice as possible and cooperates to assist the other party to seek a protective order or other appropriate relief.  The Licensee agrees to keep confidential the terms and conditions of this Agreement, provided that the existence of this Agreement shall not be considered confidential.</li>\n" +
        "            <li>Feedback.  The Licensee may from time to time provide suggestions, comments or other feedback to Peldavik regarding Peldavik’s current or future products and services, including the Software and the Documentation (collectively, “Feedback”).  The Licensee agrees that Feedback, even if designated as confidential by the Licensee, shall not create any confidentiality obligation hereunder for or upon Peldavik or its suppliers.  Except as otherwise provided herein or in a separate subsequent written agreement signed by authorized representatives of the parties, the Licensee agrees that Peldavik shall be free to use, disclose, reproduce, license or otherwise distribute, and exploit any and all Feedback provided to it as it sees fit, entirely without obligation or restriction of any kind on account of intellectual property or otherwise.</li>\n" +
        "            <li>Injunctive Relief.  Each party hereby acknowledges that unauthorized disclosure or use of the Confidential Information of the other party would cause irreparable harm and significant injury to the disclosing party that may be difficult to ascertain.  Accordingly, each party agrees that the other party will have the right to seek immediate injunctive relief, without posting a bond or other security, to enforce the receiving party’s obligations under this Agreement in addition to any other rights and remedies the disclosing party may have.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Limited Warranties; Limitations of Warranties.</b>\n" +
        "         <ol>\n" +
        "            <li>\n" +
        "               Commercial License Warranties.  This Section 8(a) shall apply solely to the extent the Licensee has a Commercial Version of the Software.\n" +
        "               <ol style=\"list-style-type:lower-roman\">\n" +
        "                  <li>Product Warranty.  Peldavik hereby warrants to the Licensee that the Software will perform substantially in accordance with its specifications set forth in the Documentation for a period of 60 days following the Effective Date (the “<b>Product Warranty</b>”).  The Licensee’s sole and exclusive remedy for any breach of the Product Warranty shall be to have Peldavik replace or modify the Software to correct the defect giving rise to the breach within up to 60 days from Peldavik’s receipt of written notification of the defect from the Licensee (the “<b>Cure Period</b>”).  If Peldavik is unable to replace or modify the defective Software within the Cure Period using reasonable efforts, then, unless Peldavik is able to provide the Licensee with another method of achieving the desired effect using reasonable efforts, the Licensee may terminate this Agreement solely with regards to the nonconforming portion of the Software by giving written notice thereof to Peldavik within 10 days following the end of the Cure Period and returning all copies of that Software to Peldavik.  Upon Peldavik’s receipt thereof, Peldavik shall refund the License Fee paid by the Licensee for that Software.</li>\n" +
        "                  <li>Support Services Warranty.  Peldavik hereby warrants to the Licensee that the Support Services will be provided in a workmanlike manner (the “<b>Support Services Warranty</b>”).  The Licensee’s sole and exclusive remedy for any breach of the Support Services Warranty shall be to have Peldavik reperform the nonconforming services so that they conform with the Support Services Warranty at no additional cost to the Licensee.</li>\n" +
        "                  <li>Exclusions.  Peldavik shall have no obligation for any breach of any of the foregoing warranties (i) if the breach is caused, in whole or in part, by negligence of the Licensee or any Authorized User, improper or unauthorized use of the Software, use of the Software in a manner for which it was not designed, or by causes external to the Software, including without limitation power failure, electric power surges or network unavailability; (ii) if the breach relates to Third Party Software obtained by Licensee; (iii) if the Licensee or any of its Authorized Users, employees, agents or contractors has modified the Software without Peldavik’s prior written consent; or (iv) if the release of the Software being used by the Licensee is not the most recent release provided or made available by Peldavik hereunder, or the Licensee has not installed all bug fixes and updates provided or made available by Peldavik hereunder.</li>\n" +
        "               </ol>\n" +
        "            </li>\n" +
        "            <li>COMMUNITY AND DEMO VERSIONS PROVIDED AS-IS.  NOTWITHSTANDING ANYTHING IN THIS AGREEMENT TO THE CONTRARY, THE COMMUNITY VERSION AND THE DEMO VERSION ARE PROVIDED TO LICENSEE “AS IS” AND “AS AVAILABLE”, WITH ALL FAULTS AND WITHOUT WARRANTY, OBLIGATION, PERFORMANCE ASSURANCE OR GUARANTEE TO LICENSEE OF ANY KIND.  LICENSEE ACKNOWLEDGES AND AGREES THAT THE  COMMUNITY VERSION AND THE DEMO VERSION ARE PROVIDED FOR NO COST AND THAT PELDAVIK WOULD NOT HAVE PROVIDED SUCH SOFTWARE TO LICENSEE WITHOUT THE BENEFITS OF THIS SECTION 8(B), AND THAT THIS SECTION 8(B) IS AN ESSENTIAL COMPONENT OF THIS AGREEMENT. LICENSEE EXPRESSLY ASSUMES ALL RISK IN CONNECTION WITH USING THE COMMUNITY VERSION AND THE DEMO VERSION.</li>\n" +
        "            <li>NO OTHER WARRANTIES.  EXCEPT AS EXPRESSLY SET FORTH IN SECTION 8(A), PELDAVIK AND PELDAVIK’S LICENSORS MAKE, AND THE LICENSEE RECEIVES FROM PELDAVIK, NO EXPRESS OR IMPLIED WARRANTIES OF ANY KIND WITH RESPECT TO ANY SOFTWARE, DOCUMENTATION OR SERVICES PROVIDED HEREUNDER AND ANY MATTERS RELATING TO THIS AGREEMENT.  PELDAVIK SPECIFICALLY DISCLAIMS AND EXCLUDES ANY AND ALL IMPLIED WARRANTIES OF TITLE, MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NON-INFRINGEMENT.  PELDAVIK AND PELDAVIK’S LICENSORS MAKE NO WARRANTY WHATSOEVER, EXPRESS OR IMPLIED, WITH REGARD TO ANY THIRD PARTY SOFTWARE.  THE LICENSEE ACKNOWLEDGES THAT THE LICENSEE’S USE OF THE SOFTWARE AND THE DOCUMENTATION SHALL BE AT THE LICENSEE’S SOLE RISK. THE LICENSEE SHALL HAVE THE SOLE RESPONSIBILITY FOR ADEQUATE PROTECTION AND BACK-UP OF ANY DATA USED IN CONNECTION WITH THE SOFTWARE.  PELDAVIK AND PELDAVIK’S LICENSORS DO NOT WARRANT THAT ACCESS TO OR USE OF THE SOFTWARE OR THE DOCUMENTATION WILL BE UNINTERRUPTED OR ERROR-FREE.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Indemnification.</b>\n" +
        "         <ol>\n" +
        "            <li>By Peldavik.  This Section 9(a) shall apply solely to the extent the Licensee has a Commercial Version of the Software.  Peldavik will defend any action brought against the Licensee claiming that its use of the Software constitutes infringement or misappropriation of any United States patent, copyright or trade secret of any third party, and will pay any reasonable costs incurred in connection with the defense of the third party claim and amounts actually awarded in a final judgment or negotiated pursuant to a settlement agreement with the third party.  Peldavik’s obligations set forth in this Section&nbsp;9(a) are conditioned upon the Licensee providing Peldavik with prompt written notice of, and sole control of the defense of and any settlement negotiations for, any threatened or pending claim or proceeding, and the Licensee providing support reasonably requested by Peldavik in connection therewith.  Peldavik shall have no liability under this Section&nbsp;9(a) for any claim resulting from (i) any modification of the Software done by anyone other than Peldavik, (ii) any use of the Software other than in accordance with this Agreement and the Documentation, (iii) the Licensee’s use of any non-current version of the Software (to the extent that the Licensee’s liability for the infringement would have been avoided by the use of a more recent version of the Software which had been made available by Peldavik to the Licensee) or (iv) any combination, operation or use of the Software with any hardware or software not provided by Peldavik (other than the Third Party Software).  If the use of the Software infringes any third party’s Intellectual Property Rights or is enjoined, or Peldavik believes it is likely to infringe any third party’s Intellectual Property Rights or be enjoined, Peldavik may (a) procure for the Licensee the right to continue use of the Software as furnished; (b) replace or modify the licensed Software to make it non-infringing, provided that the Software still substantially conforms to the applicable Documentation; or (c) terminate this Agreement and refund the prorated amount of any Fees prepaid for the terminated period.  This Section&nbsp;9(a) sets forth Peldavik’s sole and exclusive liability to the Licensee with respect to any alleged or actual infringement, misuse, misappropriation, or other violation of a third party’s Intellectual Property Rights related to any Software, or any part thereof or the Licensee’s use thereof.</li>\n" +
        "            <li>By the Licensee.  The Licensee will defend any action brought against Peldavik arising out of or relating to (i) representations or warranties made by the Licensee, or by any agent, contractor or other third party performing services for or on behalf of the Licensee, regarding Peldavik or the Software (except to the extent approved by Peldavik in a prior writing) or (ii) any claim that the use of the Licensee Data constitutes infringement or misappropriation of any United States patent, copyright or trade secret of any third party.  The Licensee will pay any reasonable costs incurred in connection with the defense of the third party claims and amounts actually awarded in a final judgment or negotiated pursuant to a settlement agreement with the third party.  The Licensee’s obligations set forth in this Section&nbsp;9(b) are conditioned upon Peldavik providing the Licensee with prompt written notice of, and sole control of the defense of and any settlement negotiations for, any threatened or pending claim or proceeding.</li>\n" +
        "            <li>No Indemnification for Community or Demo Versions.  Peldavik is providing the Community Version and the Demo Version to Licensee at no cost and expressly provides no indemnity for Licensee’s use of such Software. Peldavik would not have provided the Community Version or the Demo Version to Licensee without the benefit of this Section 9(c).</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Term and Termination.</b>\n" +
        "         <ol>\n" +
        "            <li>Term.  This Agreement shall commence on the Effective Date and shall continue for the Initial Term.  Following the Initial Term, this Agreement shall renew, solely with respect to the Commercial Version and the Community Version, for successive 12-month terms (each, a “Renewal Term” and together with the Initial Term, the “Term”) unless either party provides the other with 90 days’ prior written notice of its intention not to renew in accordance with this Agreement.  For further clarity, the Demo Version shall not renew following the Initial Term, provided, however, Peldavik reserve the right to (i) transition Licensee’s license over to a Commercial Version and charge Licensee the applicable fees for such commercial license, or (ii) discontinue Licensee’s access to the Software with no liability or further obligation to Licensee.</li>\n" +
        "            <li>Termination.  Either party may terminate this Agreement upon written notice to the other party if the other party (i) materially breaches this Agreement and does not cure the breach within 30 days after receiving notice thereof or (ii) becomes or is declared insolvent or bankrupt, commits an act of bankruptcy, or is subject to a proceeding in bankruptcy, receivership, liquidation or insolvency.  In the event of Peldavik’s bankruptcy, the Licensee may exercise the rights provided to the Licensee by Section&nbsp;365(n) of the United States Bankruptcy Code with regards to the licenses granted herein.</li>\n" +
        "            <li>Effects of Expiration or Termination.  Upon expiration or termination of this Agreement, the Licensee’s access to the storage space accessible via the Software shall cease.  Except as set forth in the preceding sentence, all licenses granted by Peldavik hereunder shall terminate immediately upon the termination or expiration of this Agreement.  Within ten days of termination pursuant to Section 11(b) above, the Licensee will purge all copies of the Software and Documentation from all computers and storage media on which the Licensee has maintained them, destroy or return to Peldavik all physical copies of the Software and Documentation provided to or made by the Licensee under this Agreement, and promptly certify in writing to Peldavik that it has completed those actions.  Each party will return or destroy all Confidential Information of the other party.  Expiration or termination of this Agreement shall not relieve either party of any payment or other obligation under this Agreement which was to have been previously performed by such party.  The Licensee shall remain obligated for all fees hereunder.</li>\n" +
        "            <li>Survival.  Sections&nbsp;2(b)-2(e), 4, 6, 7(b), 8(b), 8(c) and 9-13 shall survive any expiration or termination of this Agreement.  Sections&nbsp;7(a) and 7(c) shall survive any expiration or termination of this Agreement for a period of three years; provided, that for Confidential Information that is a trade secret, such sections shall survive for so long as the Confidential Information remains a trade secret.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Miscellaneous.</b>\n" +
        "         <ol>\n" +
        "            <li>Amendments.  This Agreement may not be amended, in whole or in part, except by a writing signed by both Peldavik and the Licensee.  The headings in this Agreement are inserted for convenience only and do not constitute a part of this Agreement and shall not modify or limit any of the terms thereof.</li>\n" +
        "            <li>Export Control.  The Licensee shall comply with all United States and foreign export and import laws, rules, and regulations related to the Licensee’s implementation, license, and/or use of any Software outside the United States.  The Licensee shall be responsible for and shall pay (or reimburse Peldavik for) all United States and foreign export and import duties, fees, and other governmental charges, however designated, associated with the Licensee’s implementation, license, or use of any Software outside the United States.</li>\n" +
        "            <li>Government Use.  In the event that the Licensee is an agency of the United States Government, or that the license granted hereunder is pursuant to a contract with either a defense or civilian agency of the United States Government, the Licensee agrees that the Software is provided with restricted rights.  In that case, the Software and Documentation are “Commercial Items,” as that term is defined at 48 C.F.R. Section&nbsp;2.101, consisting of “Commercial Computer Software” and “Commercial Computer Software Documentation,” as such terms are used in 48 C.F.R. Section&nbsp;12.212 or 48 C.F.R. Section&nbsp;227.7202, as applicable. Consistent with 48 C.F.R. Section&nbsp;12.212 or 48 C.F.R. Sections&nbsp;227.7202-1 through 227.7202-4, as applicable, the Commercial Computer Software and Commercial Computer Software Documentation are being licensed to U.S. Government users (i)&nbsp;only as Commercial Items and (ii)&nbsp;with only those rights as are granted to all other licensees and end users pursuant to Peldavik’s standard Software License Agreement.</li>\n" +
        "            <li>Force Majeure.  Except for obligations to make payments hereunder, neither party shall be liable to the other for any delay or failure to perform any of such party’s obligations under this Agreement if the delay or failure arises from any cause or causes beyond the reasonable control of such party, including without limitation act of God, accident, earthquake, fire, flood, hurricane, tornado, storm or other weather condition, outbreak, epidemic, pandemic, war, terrorism, cyberterrorism, hacking, sabotage, riot, civil disorder, act or decree of any governmental body, power or network failure, lockout, strike or other labor disturbance, illness, death or any other natural or artificial disaster.  In the event of any such failure or delay, the parties shall use commercially reasonable efforts to perform as soon as practicable.</li>\n" +
        "            <li>Assignment.  This Agreement shall be binding upon and for the benefit of Peldavik and the Licensee and their respective legal representatives, successors, and permitted assigns.  The Licensee is not entitled to assign, sublicense, delegate, or otherwise transfer any of the Licensee’s rights or obligations under this Agreement without Peldavik’s prior written consent.</li>\n" +
        "            <li>Governing Law; Venue.  This Agreement shall be governed by and construed in accordance with the laws of the State of California, without regard to its conflict of law provisions.  The Licensee consents to, and agrees that the Licensee is subject to, the jurisdiction of the state and federal courts of the State of California with respect to any actions for enforcement of or breach of this Agreement brought by Peldavik against the Licensee.  The original of this Agreement has been written in English.  The parties hereto waive any statute, law, or regulation that might provide an alternative law or forum or to have this Agreement written in any language other than English.  The parties hereby exclude the applicability of the United Nations Convention on Contracts for the International Sale of Goods and the Uniform Computer Information Transactions Act to this Agreement.</li>\n" +
        "            <li>Waiver.  No waiver by either party of any breach or default by the other party of any of its obligations under this Agreement shall be deemed to be a waiver of any other breach or default of the same or any other nature.</li>\n" +
        "            <li>Severability.  If any provision hereof shall be deemed by any court to be invalid, illegal or unenforceable, that provision will be enforced to the maximum extent permissible by law, and the validity, legality and enforceability of the remaining provisions hereof shall not be affected or impaired.</li>\n" +
        "            <li>Notices.  All notices, including notices of address change, required to be sent hereunder shall be in writing and shall be deemed to have been given (i) if delivered personally, as of the date received; (ii) if delivered by certified mail, return receipt requested, three business days after being mailed; or (iii) if delivered by a nationally recognized overnight delivery service, one business day after being deposited with the delivery service.  Notices shall be delivered to the recipient’s address listed on the Cover Page or to such other address as the recipient may specify from time to time by a written notice given pursuant to this Section&nbsp;12(i).</li>\n" +
        "            <li>Counterparts.  This Agreement may be executed in separate counterparts (including by facsimile, Portable Document Format (.pdf) or other electronic transmission), each of which is deemed an original, and all of which are deemed one and the same instrument.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "      <li>\n" +
        "         <b>Definitions.</b>\n" +
        "         <ol>\n" +
        "            <li><b>“Activation Date”</b> means the date on which the Software and License Keys have been delivered or made available to the Licensee, and the Licensee has been permitted to commence use of the Software.</li>\n" +
        "            <li><b>“Authorized System”</b> means a computer system that satisfies the specifications set forth in the Documentation on which the Licensee or an Authorized User has installed the Software with a valid License Key for use by Authorized Users.</li>\n" +
        "            <li><b>“Authorized User”</b> means an Internal User and, if the Software is designated on the Cover Page as provided to the Licensee pursuant to a “Capacity-based Model” or a “Device-based Model” Usage License, any Licensee customer or partner (other than a competitor of Peldavik) whom the Licensee permits to use the Client Software.</li>\n" +
        "            <li><b>“Client Software”</b> means the executable code versions of the client portion of the Software set forth on the Cover Page, including all Updates provided hereunder, but excluding any Third Party Software contained in or bundled with the client portion of the Software.</li>\n" +
        "            <li><b>“Commercial License Key”</b> means one or more documents in physical or electronic form provided by Peldavik to the Licensee which (i) reflects this Agreement and any limits on Usage set forth on the Cover Page, (ii) includes a reference to the Software, and (iii) includes related encrypted codes which must be referenced by the Software to initialize installation and use of the Software as further described in the Documentation and on the Cover Page.</li>\n" +
        "            <li><b>“Commercial Version”</b> means Licensee’s use of the Software pursuant to a Commercial License Key.</li>\n" +
        "            <li><b>“Community License Key”</b> means one or more documents in physical or electronic form provided by Peldavik to the Licensee that includes related encrypted codes which must be referenced by the Software to initialize installation and use of the Software on a limited basis.</li>\n" +
        "            <li><b>“Community Version”</b> means use of the Software pursuant to a Community License Key.</li>\n" +
        "            <li><b>“Confidential Information”</b> means information pertaining to a party’s business, technology, actual or potential customers, marketing or product strategy or product offerings identified by the disclosing party as confidential or which the receiving party knows or should reasonably expect to be confidential, including without limitation the Software and the Documentation.</li>\n" +
        "            <li><b>“Demo Version”</b> means Licensee’s use of the Software other than pursuant to a Community License Key or Commercial License Key.</li>\n" +
        "            <li><b>“Documentation”</b> means the documentation for the Software supplied by Peldavik with the Software to assist the Licensee and Authorized Users in the use thereof.</li>\n" +
        "            <li><b>“Effective Date”</b> means (i) for the Commercial Version, the date set forth on the Cover Page, and (ii) for the Demo and Community Version, the date that the Licensee first accesses the Software.</li>\n" +
        "            <li><b>“Initial Term”</b> means (i) for the Commercial Version, the initial term set forth on the Cover Page, (ii) for the Demo Version, [seven (7) days], and (iii) for the Community Version, one (1) year.</li>\n" +
        "            <li><b>“Intellectual Property Rights”</b> means all current and future worldwide intellectual property rights including, without limitation, all patents, copyrights, trademarks, trade secrets and any and all applications and registrations for any of the foregoing.</li>\n" +
        "            <li><b>“Internal User”</b> means an employee or consultant of the Licensee who is authorized by the Licensee to use the Software pursuant to the Documentation and this Agreement.</li>\n" +
        "            <li><b>“License Key”</b> means the Community License Key or the Commercial License Key, as applicable.</li>\n" +
        "            <li><b>“Server Software”</b> means the executable code versions of the server portion of the Software set forth on the Cover Page, including all Updates provided hereunder, but excluding any Third Party Software contained in or bundled with the server portion of the Software.</li>\n" +
        "            <li><b>“Software”</b> means the Client Software and the Server Software.</li>\n" +
        "            <li><b>“TB”</b> means 1,000,000,000,000 bytes.</li>\n" +
        "            <li><b>“Third Party Software”</b> means, with respect to the Software designated on the Cover Page, the third party software that is listed for such Software at https://support.vendor.example/docs/3/latest/third_party_software_license.html.  Third Party Software is provided pursuant to the terms under which such software is made available by the third party and is not subject to the terms applicable to Software under this Agreement.</li>\n" +
        "            <li><b>“Update”</b> means new versions (minor or major), patches, corrections, bug fixes, enhancements and other modifications to the Software which are made generally available to Peldavik’s customers during the Term.</li>\n" +
        "            <li><b>“Usage”</b> means the amount of logical storage space accessible via the Software and being utilized by Licensee and Authorized Users at a given point in time, when measured by Peldavik pursuant to Section&nbsp;2(e) of this Agreement.</li>\n" +
        "         </ol>\n" +
        "      </li>\n" +
        "   </ol>\n" +
        "</div>")
    String eulaText();

    /**
     * Label for the only navigation button on this page.
     */
    @DefaultMessage("Next")
    @LocalizableResource.Description("Button label")
    String next();

    /**
     * Label of the switch whose value gates the Next button and the keyboard shortcut. No
     * Description annotation is given, so translators see only the default text.
     */
    @DefaultMessage("I agree to the Peldavik Terms and Conditions")
    String agree();
  }

  /**
   * Resources loaded by GWT at compile time. The CSS is bundled with the compiled client instead
   * of being fetched separately.
   */
  public interface Resources extends ClientBundle {
    /**
     * The path is resolved relative to this interface's package, so moving this class requires
     * moving or adjusting the stylesheet path as well.
     */
    @Source("../css/AgreementPage.css")
    Css css();

    /**
     * Each method name maps to a class selector in the stylesheet. The GWT compiler fails if a
     * declared class is missing from the CSS, and by default also fails on classes in the CSS that
     * are not declared here.
     */
    interface Css extends CssResource {
      /**
       * Class applied to the HTML widget that holds the terms text.
       */
      String eulaText();
    }
  }
}
