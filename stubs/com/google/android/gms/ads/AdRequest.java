// Stand-in for Google's ads SDK AdRequest: no ad network is reached, so the test devices it is
// built with are not sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
