/*
 * Holds license details for display: customer, messages, an expiry time in seconds and several
 * byte limits and usage figures, all set once through the nested Builder. Only
 * getTimeLeftToExpireInMs computes anything, turning the stored expiry into milliseconds remaining
 * against the current clock. The builder performs no validation, so unset numbers are 0 and unset
 * references are null.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;
import java.util.Date;

public class License implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kind of license; the builder leaves it null unless category is called.
     */
    public enum LicenseCategory {
        IMPLICIT_EVALUATION, FREE_EDITION, CONTRACT
    }

    private String customerId;
    private String customerName;
    private String licenseInfoMessage;
    private String licenseWarningMessage;
    /**
     * Seconds since the Unix epoch, since getTimeLeftToExpireInMs compares it with Date.getTime
     * after multiplying by 1000; 0 is treated as no expiry.
     */
    private long expiryDateTimestampInS;
    /**
     * Limits and usage are stored as given in bytes, and nothing here compares usage with the
     * limits.
     */
    private long limitedToTotalLogicalBytes;
    private long limitedToTotalPhysicalBytes;
    private long limitedToExternalStorageTotalBytes;
    private long currentUsageTotalLogicalBytes;
    private String productVersion;
    private LicenseCategory category;

    /**
     * Leaves all numbers at 0 and all references null, so getTimeLeftToExpireInMs returns 0 for
     * such an instance.
     */
    @Deprecated
    public License() {
    }

    /**
     * Reads the builder's fields directly; later builder changes do not affect an already built
     * license.
     */
    public License(License.Builder builder) {
        this.customerId = builder.customerId;
        this.customerName = builder.customerName;
        this.productVersion = builder.productVersion;
        this.licenseInfoMessage = builder.licenseInfoMessage;
        this.licenseWarningMessage = builder.licenseWarningMessage;
        this.expiryDateTimestampInS = builder.expiryDateTimestampInS;
        this.limitedToTotalLogicalBytes = builder.limitedToTotalLogicalBytes;
        this.limitedToTotalPhysicalBytes = builder.limitedToTotalPhysicalBytes;
        this.limitedToExternalStorageTotalBytes = builder.limitedToExternalStorageTotalBytes;
        this.currentUsageTotalLogicalBytes = builder.currentUsageTotalLogicalBytes;
        this.category = builder.category;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getLicenseInfoMessage() {
        return licenseInfoMessage;
    }

    public String getLicenseWarningMessage() {
        return licenseWarningMessage;
    }

    public long getExpiryDateTimestampInS() {
        return expiryDateTimestampInS;
    }

    public long getLimitedToTotalLogicalBytes() {
        return this.limitedToTotalLogicalBytes;
    }

    public long getLimitedToTotalPhysicalBytes() {
        return this.limitedToTotalPhysicalBytes;
    }

    public long getLimitedToExternalStorageTotalBytes() {
        return this.limitedToExternalStorageTotalBytes;
    }

    public long getCurrentUsageTotalLogicalBytes() {
        return this.currentUsageTotalLogicalBytes;
    }

    public LicenseCategory getCategory() {
        return this.category;
    }

    /**
     * Returns 0 when no expiry is set, otherwise expiry in ms minus now, which is negative once
     * the expiry has passed. For an expiry 60 s ahead the result is about 60000. A result of 0 can
     * therefore mean either no expiry or expiring at this exact millisecond.
     */
    public long getTimeLeftToExpireInMs() {
        if (this.expiryDateTimestampInS == 0) {
            return 0;
        }

        // Converts seconds to milliseconds so the value matches Date.getTime.
        long expiryDateInMs = this.expiryDateTimestampInS * 1000;
        long now = new Date().getTime();

        return expiryDateInMs - now;
    }

    public static class Builder {
        private String customerId;
        private String customerName;
        private String licenseInfoMessage;
        private String licenseWarningMessage;
        private long expiryDateTimestampInS;
        private long limitedToTotalLogicalBytes;
        private long limitedToTotalPhysicalBytes;
        private long limitedToExternalStorageTotalBytes;
        private long currentUsageTotalLogicalBytes;
        private String productVersion;
        private LicenseCategory category;

        public Builder customerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder customerName(String customerName) {
            this.customerName = customerName;
            return this;
        }

        public Builder productVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        /**
         * Named differently from the field it fills, licenseInfoMessage; setWarningMessage
         * likewise fills licenseWarningMessage.
         */
        public Builder setInfoMessage(String licenseInfoMessage) {
            this.licenseInfoMessage = licenseInfoMessage;
            return this;
        }

        public Builder setWarningMessage(String licenseWarningMessage) {
            this.licenseWarningMessage = licenseWarningMessage;
            return this;
        }

        public Builder expiryDateTimestampInS(long expiryDateTimestampInS) {
            this.expiryDateTimestampInS = expiryDateTimestampInS;
            return this;
        }

        public Builder limitedToTotalLogicalBytes(long limitedToTotalLogicalBytes) {
            this.limitedToTotalLogicalBytes = limitedToTotalLogicalBytes;
            return this;
        }

        public Builder limitedToTotalPhysicalBytes(long limitedToTotalPhysicalBytes) {
            this.limitedToTotalPhysicalBytes = limitedToTotalPhysicalBytes;
            return this;
        }

        public Builder limitedToExternalStorageTotalBytes(long limitedToExternalStorageTotalBytes) {
            this.limitedToExternalStorageTotalBytes = limitedToExternalStorageTotalBytes;
            return this;
        }

        public Builder currentUsageTotalLogicalBytes(long currentUsageTotalLogicalBytes) {
            this.currentUsageTotalLogicalBytes = currentUsageTotalLogicalBytes;
            return this;
        }

        public Builder category(LicenseCategory category) {
            this.category = category;
            return this;
        }

        /**
         * Each call returns a new License with the builder's current values.
         */
        public License build() {
            return new License(this);
        }
    }
}
