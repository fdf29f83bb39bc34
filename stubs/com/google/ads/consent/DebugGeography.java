// Stand-in for the ad-consent SDK's DebugGeography: the geography to act as if the device were in.
package com.google.ads.consent;

public enum DebugGeography {
    /**
     * The SDK's enum also has DEBUG_GEOGRAPHY_DISABLED and DEBUG_GEOGRAPHY_NOT_EEA.
     */
    DEBUG_GEOGRAPHY_EEA
}
