/*
 * Mutable settings bean with plain getters and setters; every field starts at its Java default
 * except platform, so an unconfigured app reports "shopify".
 */
package plobalapps.android.baselib.utils;

/**
 * The store's configuration, as sent by the platform in the init reply.
 */
public class AppSettings {

    // "shopify" or "zepo"
    private String platform = "shopify";
    /**
     * The three flags stay false until something sets them.
     */
    private boolean deepLinkEnabled;
    private boolean linkedOptions;
    private boolean myAccountWebView;
    /**
     * The four identifiers stay null, not empty, until set, so readers must handle null.
     */
    private String appId;
    private String userId;
    private String trackingLabel;
    private String analyticsPrefix;

    public String getPlatform() {
        return platform;
    }

    /**
     * Takes any string; nothing restricts it to the two values named above, and null is stored as
     * is.
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isDeepLinkEnabled() {
        return deepLinkEnabled;
    }

    public void setDeepLinkEnabled(boolean deepLinkEnabled) {
        this.deepLinkEnabled = deepLinkEnabled;
    }

    public boolean hasLinkedOptions() {
        return linkedOptions;
    }

    public void setLinkedOptions(boolean linkedOptions) {
        this.linkedOptions = linkedOptions;
    }

    public boolean isMyAccountWebView() {
        return myAccountWebView;
    }

    public void setMyAccountWebView(boolean myAccountWebView) {
        this.myAccountWebView = myAccountWebView;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTrackingLabel() {
        return trackingLabel;
    }

    public void setTrackingLabel(String trackingLabel) {
        this.trackingLabel = trackingLabel;
    }

    public String getAnalyticsPrefix() {
        return analyticsPrefix;
    }

    public void setAnalyticsPrefix(String analyticsPrefix) {
        this.analyticsPrefix = analyticsPrefix;
    }
}
