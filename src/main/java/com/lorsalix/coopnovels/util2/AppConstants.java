package com.lorsalix.coopnovels.util2;

/**
 * Fixed ids and keys: the ad slots and the object-storage account.
 */
public class AppConstants {
    /** Ad slot of the home banner. */
    public static final String BANNER_AD_ID = "YOUR_BANNER_AD_ID";
    /** Ad slot of the feed ad shown among the articles. */
    public static final String FEED_AD_ID = "YOUR_FEED_AD_ID";

    public static final String OSS_BUCKET = "coopnovels";
    public static final String OSS_ACCESS_KEY_ID = "YOUR_OSS_ACCESS_KEY_ID";
    public static final String OSS_ACCESS_KEY_SECRET = "YOUR_OSS_ACCESS_KEY_SECRET";
}
