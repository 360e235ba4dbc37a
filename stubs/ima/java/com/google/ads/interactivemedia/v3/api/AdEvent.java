// Stand-in for the IMA SDK's AdEvent (ads are a service that is not rebuilt here): only what
// ImaAdPlayer uses. The stand-in ImaAdsLoader never sends one.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    /**
     * The IMA SDK's enum has many more types.
     */
    enum AdEventType { ALL_ADS_COMPLETED, SKIPPED, AD_BREAK_ENDED }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
