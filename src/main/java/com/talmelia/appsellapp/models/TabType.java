package com.talmelia.appsellapp.models;

/**
 * Content of a tab, from the plist's TabType code (see TabObj).
 */
public enum TabType {
    WEBVIEW,
    MENU,
    SOCIAL,
    WEBVIEW_WITH_WIDGET,
    MENU_WITH_WIDGET,
    UNKNOWN
}
