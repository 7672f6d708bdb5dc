// Stand-in for the Google Mobile Ads SDK's AdMob adapter (com.google.ads.mediation.admob): the key of
// the AdMob network extras in an AdRequest, and the adapter that serves every stand-in ad.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
