/*
 * Extracts UTM campaign fields and a notification ID from a URL's query string into a small value
 * object. getInstanceFromUrl splits the query into key/value pairs and copies the five recognised
 * keys; any key not found stays an empty string. toString writes the fields back as a query
 * string, and isEmpty tells whether any of them was found.
 */
package com.talmelia.appsellapp.models;

import java.util.HashMap;

public class AnalyticsObj {
    public static final String ANALYTICS_DATA_KEY = "ANALYTICS_DATA_KEY";
    public static final String ANALYTICS_PARAMS = "ANALYTICS_PARAMS";
    public static final String ANALYTICS_TIMESTAMP = "ANALYTICS_TIMESTAMP";

    public static final int UTM_LIFESPAN_HOURS = 24;

    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_CONTENT = "utm_content";
    public static final String NOTIFICATION_ID = "notification_id";

    protected String utmSource = "";
    protected String utmMedium = "";
    protected String utmCampaign = "";
    protected String utmContent = "";
    protected String notificationId = "";

    /**
     * The text after the first '?' is the query; with no '?', the whole string is parsed as one.
     * Values are taken raw, without URL decoding, and a repeated key keeps its last value.
     * Example: "a?utm_source=x&utm_medium=b=c&foo" gives source "x" and medium "b=c", since only
     * the first '=' splits a pair, while "foo" has no '=' and is skipped.
     */
    public static AnalyticsObj getInstanceFromUrl(String url) {
        AnalyticsObj analyticsObj = new AnalyticsObj();
        // A null or empty URL yields an object with all five fields empty.
        if (url != null && !url.isEmpty()) {
            String params = url;
            if (url.contains("?")) {
                String[] urlParts = url.split("\\?", 2);
                params = urlParts[1];
            }
            HashMap<String, String> map = new HashMap<String, String>();
            for (String param : params.split("&")) {
                if (param.contains("=")) {
                    String[] keyValue = param.split("=", 2);
                    map.put(keyValue[0], keyValue[1]);
                }
            }

            if (map.containsKey(UTM_SOURCE)) {
                analyticsObj.utmSource = map.get(UTM_SOURCE);
            }
            if (map.containsKey(UTM_MEDIUM)) {
                analyticsObj.utmMedium = map.get(UTM_MEDIUM);
            }
            if (map.containsKey(UTM_CAMPAIGN)) {
                analyticsObj.utmCampaign = map.get(UTM_CAMPAIGN);
            }
            if (map.containsKey(UTM_CONTENT)) {
                analyticsObj.utmContent = map.get(UTM_CONTENT);
            }
            if (map.containsKey(NOTIFICATION_ID)) {
                analyticsObj.notificationId = map.get(NOTIFICATION_ID);
            }
        }
        return analyticsObj;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public String getUtmMedium() {
        return utmMedium;
    }

    public String getUtmCampaign() {
        return utmCampaign;
    }

    public String getUtmContent() {
        return utmContent;
    }

    public String getNotificationId() {
        return notificationId;
    }

    @Override
    public String toString() {
        // All five keys are always written, even when their values are empty, as in
        // "utm_source=&utm_medium=&...".
        String str = UTM_SOURCE + "=" + utmSource;
        str += "&" + UTM_MEDIUM + "=" + utmMedium;
        str += "&" + UTM_CAMPAIGN + "=" + utmCampaign;
        str += "&" + UTM_CONTENT + "=" + utmContent;
        str += "&" + NOTIFICATION_ID + "=" + notificationId;
        return str;
    }

    public boolean isEmpty() {
        // True only when none of the five fields was found.
        return utmCampaign.isEmpty() && utmContent.isEmpty() && utmMedium.isEmpty() && utmSource.isEmpty() && notificationId.isEmpty();
    }
}
