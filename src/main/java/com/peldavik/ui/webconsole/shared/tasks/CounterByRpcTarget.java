/*
 * Pairs an identifier string with an int count; ExecutionProblem keeps lists of these for
 * per-volume, per-device and per-service operation counts.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;

public class CounterByRpcTarget implements Serializable {
private static final long serialVersionUID = 1L;
private String identifier;
private int count;
@Deprecated public CounterByRpcTarget() {}
public static class Builder {
private String identifier;
private int count;
public Builder identifier(String identifier) {
this.identifier = identifier;
return this;
}
public Builder count(int count) {
this.count = count;
return this;
}
public CounterByRpcTarget build() {
return new CounterByRpcTarget(this);
}
}
/**
 * count stays 0 and identifier null when the builder never set them.
 */
public CounterByRpcTarget(Builder builder) {
this.identifier = builder.identifier;
this.count = builder.count;
}
public String getIdentifier() {
return identifier;
}
public int getCount() {
return count;
}
}
