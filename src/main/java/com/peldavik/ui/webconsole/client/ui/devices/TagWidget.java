/*
 * Displays a tag as a capsule holding a label and, optionally, a delete button. Clicking delete
 * empties the stored tag and hides the capsule instead of removing it from its parent. After that,
 * getTag returns an empty string while the widget stays in place.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;

public class TagWidget extends Composite {
  
  public interface Resources extends ClientBundle {
    @Source("css/TagWidget.css")
    Css css();
    
    @Source("../shareresources/images/icon_delete.png")
    ImageResource delete();
    
    public static interface Css extends CssResource {

      public String tagCapsule();
      public String tagLabel();
      public String deleteButton();
      public String tagLabelPanelActive();
      public String tagLabelPanelInactive();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }
  
  /**
   * tagLabel has to exist before createTagWidget runs, because that method puts it into the label
   * panel.
   */
  public TagWidget(String tag, boolean withDeleteButton) {
    this.tag = tag;
    tagCapsule = new HorizontalPanel();
    tagCapsule.addStyleName(CSS.tagCapsule());
    
    tagLabel = new Label(tag);
    tagLabel.addStyleName(CSS.tagLabel());
    
    createTagWidget(withDeleteButton);
    
    initWidget(tagCapsule);
  }
  
  public String getTag() {
    return tag;
  }

  private void setTag(String tag) {
    this.tag = tag;
  }
  
  private HorizontalPanel tagCapsule;
  private SimplePanel tagLabelPanel;
  private String tag;
  private Label tagLabel;

  /**
   * With a delete button, the label panel gets the active style and the button is added to its
   * right; without one, the panel gets the inactive style and is the capsule's only child.
   */
  private void createTagWidget(boolean withDeleteButton) {
    tagLabelPanel = new SimplePanel();
    tagLabelPanel.add(tagLabel);
    
    if (withDeleteButton) {
      tagLabelPanel.addStyleName(CSS.tagLabelPanelActive());
      
      SimplePanel deleteButton = new SimplePanel();
      deleteButton.addStyleName(CSS.deleteButton());
      // Registered as a DOM handler because SimplePanel has no click-handler method of its own.
      deleteButton.addDomHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          setTag("");
          tagCapsule.setVisible(false);
        }
      }, ClickEvent.getType());
      
      tagCapsule.add(tagLabelPanel);
      tagCapsule.add(deleteButton);
    } else {
      tagLabelPanel.addStyleName(CSS.tagLabelPanelInactive());
      tagCapsule.add(tagLabelPanel);
    }
    
  }

}
