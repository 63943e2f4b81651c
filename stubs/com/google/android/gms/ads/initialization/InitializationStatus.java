// Stand-in for Google Mobile Ads (not served here): status handed to the start-up listener.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the real interface offers getAdapterStatusMap.
 */
public interface InitializationStatus {}
