/*
 * Holds one lyrics site's settings as parsed by SiteRepository: the domain matched against result
 * URLs, the regexes that crop lyrics out of its pages, and optional extras. The constructor fills
 * four fields; the rest keep their defaults.
 */
package com.dalrelix.colorseverywhere.lyrics;

import android.util.Xml;

class SiteConfig {
    public String siteDomain;
    /**
     * Null when the site entry has no croppingRegex or that entry fails to parse.
     */
    public String[] croppingRegexes;
    public String description;
    public String name;

    private String[] noResultStrings;
    private String regexToRemoveFromLyrics;
    public boolean enabled = false;
    public boolean ignoreCase = false;
    public int priority = 0;
    public Xml.Encoding sourceEncoding = null;
    public Xml.Encoding targetEncoding = null;
    public String userAgent = null;

    public SiteConfig(String siteDomain, String regexToRemoveFromLyrics, String[] noResultStrings, String[] croppingRegexes) {
        this.siteDomain = siteDomain;
        this.noResultStrings = noResultStrings;
        this.regexToRemoveFromLyrics = regexToRemoveFromLyrics;
        this.croppingRegexes = croppingRegexes;
    }
}
