package com.peldavik.registry;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.RPC.ErrorType;

/**
 * Source of the license in force. Verifying a license key needs the vendor's license parser,
 * which this build does not have: no license is ever granted, every request for the license
 * details is refused with ACCESS_DENIED.
 */
public class LicenseManager {

    public LICENSE.LicenseDetails getLicenseDetails() throws ErrorResponseException {
        throw new ErrorResponseException(ErrorType.ACCESS_DENIED,
                "No valid license: license keys cannot be verified by this build");
    }
}
