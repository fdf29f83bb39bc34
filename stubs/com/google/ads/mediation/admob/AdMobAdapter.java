// Stand-in for the ad SDK's AdMobAdapter: only its class names the network extras of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
