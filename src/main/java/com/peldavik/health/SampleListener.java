/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.peldavik.health;

public interface SampleListener {

    public void onSample();

}
