package com.peldavik.registry;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.Table2;

/**
 * Source of the license in force. Verifying a license key needs the vendor's license parser,
 * which this build does not have: no license is ever granted, every request for the license
 * details is refused with ACCESS_DENIED.
 */
public class LicenseManager {

    public LICENSE.LicenseDetails getLicenseDetails() throws ErrorResponseException {
        // Thrown on every call: callers always get ACCESS_DENIED, never license details.
        throw new ErrorResponseException(ErrorType.ACCESS_DENIED,
                "No valid license: license keys cannot be verified by this build");
    }

    /**
     * A key from the configuration would be stored for the license source to verify; as no key can
     * be verified, it is refused: nothing is stored, the refusal is logged.
     */
    public static void storeLicenseKey(Table2 licenseKeys, String licenseKey) {
        // Only this fixed message is logged. The key is never written to the log or to
        // licenseKeys.
        Logging.logMessage(Logging.LEVEL_ERROR, LicenseManager.class,
                "License key from the configuration not imported: license keys cannot be verified by this build");
    }
}
