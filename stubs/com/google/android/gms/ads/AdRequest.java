// Stand-in for the ads SDK's AdRequest: a plain request with no targeting; no ad service is reached.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Only build() exists here, while the SDK's Builder also offers setters such as addKeyword.
     */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
