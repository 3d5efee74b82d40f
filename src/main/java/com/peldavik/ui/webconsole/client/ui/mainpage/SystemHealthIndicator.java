/*
 * Shows the overall system state as a coloured bar whose background reflects health, devices that
 * need action and alerts. Each public setter passes its input to one SystemStateReporter that this
 * widget owns, then recolours the bar from the reporter's combined level. Calls can come in any
 * order, because the reporter keeps the last value from each setter.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;

public class SystemHealthIndicator extends Composite {
  
  /**
   * The CSS bundle is created and injected once, when the class loads, so every instance shares
   * the indicatorPanel class.
   */
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }
  private SystemStateReporter systemStateReporter;
  
  private FlowPanel bar = new FlowPanel();
  
  public interface Resources extends ClientBundle {
    @Source("css/SystemHealthIndicator.css")
    public Css css();

    public interface Css extends CssResource {
      String indicatorPanel();
    }
  }
  
  public SystemHealthIndicator() {
    bar.addStyleName(CSS.indicatorPanel());
    systemStateReporter = new SystemStateReporter();
    
    initWidget(bar);
  }

  /**
   * When the unavailable flag is set, the reporter gets null, which makes the bar GRAY. When the
   * flag is clear but the status or its health is null, the previous health level is kept. The bar
   * is recoloured in every case.
   */
  public void setHealthStatus(HealthManagerStatus healthManagerStatus,
      boolean healthManagerStatusUnavailable) {
    if(!healthManagerStatusUnavailable) {
      HealthManagerStatus.SystemHealth systemHealth = null;
      if (healthManagerStatus != null
          && healthManagerStatus.getSystemHealth() != null) {
        systemHealth = healthManagerStatus.getSystemHealth();
      }
      
      if (systemHealth != null) {
        systemStateReporter.setHealth(systemHealth);
      } 
    } else {
      systemStateReporter.setHealth(null);
    }
    
    updateIndicator();
  }

  public void setActionableDevices(int devices) {
    systemStateReporter.setActionableDevices(devices);
    updateIndicator();
  }

  public void setAlerts(AlertsCounter alertsCounter) {
    systemStateReporter.setAlerts(alertsCounter);
    updateIndicator();
  }
  
  private void updateIndicator() {

    // Each reporter level maps to a colour from the shared APPStyle CSS. There is no default
    // branch, so a level not listed here leaves the last colour in place.
    switch (systemStateReporter.getOverallLevel()) {
      case GREEN:
        bar.getElement().getStyle()
            .setBackgroundColor(APPStyle.getCss().green());
        break;

      case YELLOW:
        bar.getElement().getStyle()
            .setBackgroundColor(APPStyle.getCss().yellow());
        break;

      case RED:
        bar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().red());
        break;

      case GRAY:
        bar.getElement().getStyle()
            .setBackgroundColor(APPStyle.getCss().statePanelGray());
        break;
    }
  }
}
