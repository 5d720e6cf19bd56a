// Plain stand-in for the ads SDK, which cannot be had here: it loads and shows no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
