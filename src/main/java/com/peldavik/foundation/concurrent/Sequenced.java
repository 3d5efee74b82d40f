package com.peldavik.foundation.concurrent;

/** A flow of a weighted fair queue; its sequence value is the flow's weight (positive). */
public interface Sequenced {

    long getSeq();
}
