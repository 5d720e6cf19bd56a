// Plain stand-in for the ads SDK, which cannot be had here: it loads and shows no ad.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
