package com.amazon.device.ads;

/** Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.Ad: the ad passed to listener events. */
public interface Ad {
}
