package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Request to fetch all policies of all subjects.
 *
 */
public class GetPolicyRulesRequest implements Serializable {

    /**
     * This class has no fields, so every instance is the same request.
     */
    private static final long serialVersionUID = 1L;

}
