/*
 * Stand-in for Google Mobile Ads' AdRequest: the ad service is not served, so a request carries
 * nothing. It offers only the calls the app makes.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
