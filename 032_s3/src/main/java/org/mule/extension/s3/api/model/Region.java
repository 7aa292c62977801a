package org.mule.extension.s3.api.model;

/**
 * Constants enumerating the Amazon S3 regions.
 */

public enum Region {
    /** US East (Northern Virginia) Region */
    US_STANDARD("US"),
    /** US West (Northern California) Region */
    US_WEST("us-west-1"),
    /** US West (Oregon) Region */
    US_WEST_2("us-west-2"),
    /** AWS GovCloud (US) Region */
    US_GOVCLOUD("us-gov-west-1"),
    /** EU (Ireland) Region */
    EU_IRELAND("eu-west-1", "EU"),
    /** EU (Frankfurt) Region */
    EU_FRANKFURT("eu-central-1"),
    /** Asia Pacific (Singapore) Region */
    AP_SINGAPORE("ap-southeast-1"),
    /** Asia Pacific (Sydney) Region */
    AP_SYDNEY("ap-southeast-2"),
    /** Asia Pacific (Tokyo) Region */
    AP_TOKYO("ap-northeast-1"),
    /** South America (São Paulo) Region */
    SA_SAOPAULO("sa-east-1"),
    /** China (Beijing) Region */
    CN_BEIJING("cn-north-1");

    /**
     * The S3 region code returned by toString: "us-west-2" for US_WEST_2 and "US" for US_STANDARD.
     */
    private final String region;
    private final String additionalRegion;

    Region(String region) {
        // The one-argument form leaves additionalRegion null. Only EU_IRELAND sets it, to "EU".
        this(region, null);
    }

    Region(String region, String additionalRegion) {
        this.region = region;
        this.additionalRegion = additionalRegion;
    }

    @Override
    public String toString() {
        // Returns the code rather than the constant name, so valueOf(toString()) fails for every
        // constant.
        return region;
    }

}
