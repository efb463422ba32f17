// Stand-in for the mobile ads service's AdRequest: an empty request built by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {

    /** Error code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
