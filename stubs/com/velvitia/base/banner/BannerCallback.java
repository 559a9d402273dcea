// Stand-in for the ad service's popup-banner events: the ad service is not rebuilt, so no event
// is ever sent.
package com.velvitia.base.banner;

public interface BannerCallback {
    void onBannerEvent(String event, String key, String detail);
}
