/*
 * Builder fills and returns one instance; each set drops duplicates and keeps insertion order.
 */
package com.google.android.gms.ads;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest and its Builder: holds the request's test devices and keywords. */
public final class AdRequest {
    final Set<String> testDevices = new LinkedHashSet<String>();
    final Set<String> keywords = new LinkedHashSet<String>();

    private AdRequest() {
    }

    public static final class Builder {
        private final AdRequest mRequest = new AdRequest();

        public Builder addTestDevice(String deviceId) {
            mRequest.testDevices.add(deviceId);
            return this;
        }

        public Builder addKeyword(String keyword) {
            mRequest.keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return mRequest;
        }
    }
}
