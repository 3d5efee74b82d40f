package com.peldavik.monitoring.expressions;

import com.peldavik.health.values.DoubleConstant2;

/**
 * A constant double value for each label, see {@link DoubleConstant2}.
 */
@SuppressWarnings("serial")
public class ConstantValue extends DoubleConstant2 {

    public ConstantValue(double value) {
        super(value);
    }
}
