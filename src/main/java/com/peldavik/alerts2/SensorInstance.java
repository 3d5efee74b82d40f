/*
 * Base for all sensor instances. It stores the type and parameter list it was created with, plus
 * an optional rule change listener. Subclasses implement reset, dispose, activation, values,
 * violations and a readable description. toProto packs the type's identifier and texts together
 * with the params into a SensorDescriptor.
 */
package com.peldavik.alerts2;

import com.google.common.collect.ImmutableList;
import com.peldavik.alerting.rules.RuleChangeListener;
import com.peldavik.proto.AUTOMATION;

import java.util.List;
import java.util.Map;

public abstract class SensorInstance {
  /**
   * Label names that subclasses pass to store.select. The same names appear as %(...)s
   * placeholders in the types' messages.
   */
  protected static final String CLIENT_UUID_PARAM = "client-uuid";
  protected static final String VOLUME_UUID_PARAM = "volume-uuid";
  protected static final String SERVICE_UUID_PARAM = "service-uuid";
  protected static final String DEVICE_ID_PARAM = "device-id";
  protected static final String HOSTNAME_PARAM = "hostname";
  protected static final String DB_PARAM = "db";
  protected static final String INTERFACE_PARAM = "interface";
  protected static final String EXTERNAL_LOCATION_ID_PARAM = "external-location-id";
  /**
   * Label arrays for selections keyed on two labels at once; VolumeSensor uses
   * DEVICE_AND_DB_PARAMS.
   */
  protected static final String[] HOSTNAME_AND_SERVICE_PARAMS = {HOSTNAME_PARAM,
    SERVICE_UUID_PARAM};
  protected static final String[] DEVICE_AND_DB_PARAMS = {DEVICE_ID_PARAM, DB_PARAM};

  protected final SensorType type;
  /**
   * Remains null until setMonitor is called.
   */
  protected RuleChangeListener monitor = null;

  private final List<String> params;

  protected SensorInstance(SensorType type, List<String> params) {
    this.type = type;
    // The list reference is stored as given, and getParams returns that same reference.
    this.params = params;
  }

  public void setMonitor(RuleChangeListener monitor) {
    this.monitor = monitor;
  }

  public abstract void reset();
  public abstract void dispose();
  public SensorType getType() {
    return type;
  }
  public abstract void setActive(boolean active);
  public abstract Map getValues();
  public abstract ImmutableList getViolations();
  public List<String> getParams() {
    return params;
  }

  /** Computes an ~english string representation of the alert, good enough for human consumption. */
  public abstract void appendDescription(StringBuilder builder);

  /**
   * Each field is read from the type at call time; the params are added in list order.
   */
  public AUTOMATION.SensorDescriptor toProto() {
    return AUTOMATION.SensorDescriptor.newBuilder()
        .setSensorIdentifier(getType().getIdentifier())
        .addAllSensorParameters(getParams())
        .setSensorDescription(getType().getDescription())
        .setSensorMessage(getType().getMessage())
        .setSensorSuggestedAction(getType().getSuggestedAction())
        .build();
  }
}
