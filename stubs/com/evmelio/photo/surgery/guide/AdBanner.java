// Stand-in for the ad service's banner: the ad service is not rebuilt, so this shows no ads.
// It keeps the calls of the screens that host a banner working.
package com.evmelio.photo.surgery.guide;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdBanner {
    public AdBanner(Activity activity, Context context, LinearLayout container, int adType) {
    }

    public void resume() {
    }

    public void pause(boolean stop) {
    }

    public void destroy(boolean removeViews) {
    }
}
