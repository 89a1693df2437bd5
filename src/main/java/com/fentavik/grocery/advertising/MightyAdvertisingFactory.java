/*
 * Registers the two ad providers with the base factory and builds the provider that matches a
 * registered name. AdAmazon's value comes from app params and becomes 100 on Amazon builds
 * whenever it is above zero, so a zero stays zero there too. AdMob is always added with 100.
 */
package com.fentavik.grocery.advertising;

import com.taltalio.lib.AppParamsTaltaLio;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.advertising.AbsAdsProvider;
import com.fentavik.lib.advertising.AdvertisingFactory;

public class MightyAdvertisingFactory extends AdvertisingFactory {
    public static final String ADMOB = "admob";
    public static final String ADAMAZON = "adamazon";

    public MightyAdvertisingFactory() {
        int probability = AppParamsTaltaLio.adAmazonProbability();
        if(VersionService.instance().isAmazon() && probability > 0) {
            probability = 100;
        }
        add(ADAMAZON, probability);

        add(ADMOB, 100);
    }

    @Override protected AbsAdsProvider create(String name) {
        if(ADMOB.equals(name)) {
            return new AdMobProvider();
        }

        if(ADAMAZON.equals(name)) {
            return new AdAmazonProvider();
        }

        MightyLog.e("Unknown Ad provider: %s", name);
        return null;
    }

}
