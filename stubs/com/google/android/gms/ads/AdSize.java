// Stand-in for the ads SDK's ad size, which cannot be had here: only the banner size is named.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
