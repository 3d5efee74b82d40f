/*
 * Shows a question-circle icon that opens help when clicked. Each click constructs a new
 * HelpDialogBox from the title and HTML help text fixed at construction.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.buttons;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.HelpDialogBox;

public class QuestionIcon extends Composite {
  public QuestionIcon(final String title, final String filterHelpMessageInHtmlFormat) {
    HTML questionIcon = new HTML(SharedIcons.QUESTION_CIRCLE_ICON);
    questionIcon.addStyleName(APPStyle.getCss().filterQuestionIcon());
    questionIcon.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // The instance is not stored, so nothing here closes or reuses it, and repeated clicks
        // build a new one each time.
        new HelpDialogBox(title, filterHelpMessageInHtmlFormat);
      }
    });
    initWidget(questionIcon);
  }
}
