package com.amazon.device.ads;

/** Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.AdProperties: the loaded ad's properties (none here). */
public class AdProperties {
}
