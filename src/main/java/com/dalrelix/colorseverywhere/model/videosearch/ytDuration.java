/*
 * Holds the seconds attribute of a duration element as text; the attribute is optional, so seconds
 * stays null when absent.
 */
package com.dalrelix.colorseverywhere.model.videosearch;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ytDuration {
    @Attribute(required = false)
    private String seconds;

    public String getSeconds() {
        return seconds;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }
}
