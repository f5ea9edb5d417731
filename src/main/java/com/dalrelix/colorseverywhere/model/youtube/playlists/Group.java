/*
 * Maps an XML group element whose required duration child binds to this package's ytDuration;
 * unknown elements are ignored.
 */
package com.dalrelix.colorseverywhere.model.youtube.playlists;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Group {
    @Element
    private ytDuration duration;

    public ytDuration getDuration() {
        return duration;
    }

    public void setDuration(ytDuration duration) {
        this.duration = duration;
    }
}
