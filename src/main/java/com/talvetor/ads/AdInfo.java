/*
 * Mutable holder for one ad: package, name, description and banner URL, as public fields with no
 * checks.
 */
package com.talvetor.ads;

public class AdInfo {
    public String packageName;
    public String name;
    public String description;
    public String bannerUrl;
}
