// Stand-in for the IMA SDK's AdErrorEvent (ads are a service that is not rebuilt here): only what
// ImaAdPlayer uses.
package com.google.ads.interactivemedia.v3.api;

/**
 * The IMA SDK's interface also has getUserRequestContext.
 */
public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
