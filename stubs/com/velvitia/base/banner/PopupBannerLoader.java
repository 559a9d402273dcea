// Stand-in for the ad service's popup banner: the ad service is not rebuilt, so this shows no ads
// and loadInto never fills the container.
package com.velvitia.base.banner;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class PopupBannerLoader {
    public PopupBannerLoader(Activity activity, Context context) {
    }

    public void setCallback(BannerCallback callback) {
    }

    /** Returns whether a banner was put into the container: never, here. */
    public boolean loadInto(LinearLayout container, String key) {
        return false;
    }
}
