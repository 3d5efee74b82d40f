/*
 * Checked exception with an optional detail message and a fixed serialVersionUID for its
 * serialized form.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

public class ValidationException extends Exception implements Serializable {

    private static final long serialVersionUID = 1L;

    public ValidationException() {
    }

    public ValidationException(String message) {
        super(message);
    }
}
