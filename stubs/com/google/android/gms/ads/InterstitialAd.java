// Stand-in for Google's ads SDK InterstitialAd, with no ad network: loadAd makes an ad ready,
// show displays nothing and uses that ad up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String mAdUnitId;
    private AdRequest mLoadedRequest;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        mLoadedRequest = request;
    }

    public boolean isLoaded() {
        return mLoadedRequest != null;
    }

    public void show() {
        mLoadedRequest = null;
    }
}
