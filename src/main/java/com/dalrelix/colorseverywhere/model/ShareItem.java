package com.dalrelix.colorseverywhere.model;

/**
 * One entry of the share dialog: the target's name and its icon.
 */
public class ShareItem {

    private final String name;
    private final int icon;

    public ShareItem(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
