package com.dalrelix.colorseverywhere.networking.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * simple-xml model of versionv2.xml: a root element holding link, version and useragent
 * elements. A missing element stays null.
 */
@Root(strict = false)
public class LyricsFinderVersionResponse {
    @Element(required = false)
    private String link;
    @Element(required = false)
    private String version;
    @Element(required = false)
    private String useragent;

    public String getLink() {
        return link;
    }

    public String getVersion() {
        return version;
    }

    public String getUseragent() {
        return useragent;
    }
}
