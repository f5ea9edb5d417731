// Stand-in for the Millennial Media SDK's app info (com.millennialmedia.AppInfo), which no registry
// serves.
package com.millennialmedia;

public class AppInfo {
    private String siteId;

    public AppInfo setSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }
}
