// Stand-in for the ad SDK's InitializationStatus: the stand-in SDK is ready once initialized.
package com.google.android.gms.ads.initialization;

/**
 * It has no per-adapter status map, unlike the real status.
 */
public class InitializationStatus {
}
