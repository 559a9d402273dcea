/*
 * Runs a seven-page intro carousel: a ViewPager of PhotoPageFragment pages, a row of seven dot
 * indicators kept in step with the selected page, and a "next" button that advances one page at a
 * time. Page numbers passed around here are 1-based, from getCurrentPage, while the pager itself
 * is 0-based. Leaving the carousel either just closes it, when launched with the from_infor extra,
 * or stores the "view_intro" flag in PrefStore and opens MainActivity.
 */
package com.evmelio.photo.surgery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.guide.PrefStore;

public class CoverActivity extends FragmentActivity implements View.OnClickListener {

    private static final int PAGE_COUNT = 7;

    private ViewPager pager = null;

    private PagerAdapter adapter = null;

    /**
     * Boolean intent extra read in onCreate, defaulting to false; when true, the screen closes
     * without opening MainActivity or writing the preference.
     */
    public static final String EXTRA_FROM_INFOR = "from_infor";

    boolean fromInfor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, or the framework throws; the
        // fullscreen flag can be set earlier.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cover);
        Intent i = getIntent();
        fromInfor = i.getBooleanExtra(EXTRA_FROM_INFOR, false);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.cover_tv_next).setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.cover_pager);
        adapter = new CoverPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Only page selection matters here, so the scroll callbacks are left empty.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicators(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }

    /**
     * Resets every dot to the unselected drawable and then marks one, so the previous selection
     * never stays lit. Position 0 and any value outside 1 to 6 fall to the default case and light
     * the first dot.
     */
    private void updateIndicators(int position) {
        findViewById(R.id.cover_iv_pg1).setBackgroundResource(
                R.drawable.shape_circle_cover_d);
        findViewById(R.id.cover_iv_pg2).setBackgroundResource(
                R.drawable.shape_circle_cover_d);
        findViewById(R.id.cover_iv_pg3).setBackgroundResource(
                R.drawable.shape_circle_cover_d);
        findViewById(R.id.cover_iv_pg4).setBackgroundResource(
                R.drawable.shape_circle_cover_d);
        findViewById(R.id.cover_iv_pg5).setBackgroundResource(
                R.drawable.shape_circle_cover_d);
        findViewById(R.id.cover_iv_pg6).setBackgroundResource(
                R.drawable.shape_circle_cover_d);
        findViewById(R.id.cover_iv_pg7).setBackgroundResource(
                R.drawable.shape_circle_cover_d);
        switch (position) {
            case 1:
                findViewById(R.id.cover_iv_pg2).setBackgroundResource(
                        R.drawable.shape_circle_cover_s);
                break;
            case 2:
                findViewById(R.id.cover_iv_pg3).setBackgroundResource(
                        R.drawable.shape_circle_cover_s);
                break;
            case 3:
                findViewById(R.id.cover_iv_pg4).setBackgroundResource(
                        R.drawable.shape_circle_cover_s);
                break;
            case 4:
                findViewById(R.id.cover_iv_pg5).setBackgroundResource(
                        R.drawable.shape_circle_cover_s);
                break;
            case 5:
                findViewById(R.id.cover_iv_pg6).setBackgroundResource(
                        R.drawable.shape_circle_cover_s);
                break;
            case 6:
                findViewById(R.id.cover_iv_pg7).setBackgroundResource(
                        R.drawable.shape_circle_cover_s);
                break;
            default:
                findViewById(R.id.cover_iv_pg1).setBackgroundResource(
                        R.drawable.shape_circle_cover_s);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cover_tv_next:
                // Example: on the first page the pager index is 0, so page is 1 and
                // setCurrentItem(1) moves to the second page. Passing the 1-based number as the
                // 0-based target is what advances by one.
                int page = getCurrentPage();
                if (page < PAGE_COUNT) {
                    pager.setCurrentItem(page, true);
                    // When page is 6, the pager is moving to index 6, the last of seven, so the
                    // button label becomes OK. The next tap gives page 7 and takes the exit
                    // branch.
                    if(page == PAGE_COUNT - 1){
                        ((TextView)findViewById(R.id.cover_tv_next)).setText(android.R.string.ok);
                    }
                } else if (page >= PAGE_COUNT) {
                    if (fromInfor) {
                        finish();
                    } else {
                        new PrefStore(this.getApplicationContext()).putBoolean("view_intro", true);
                        Intent i = new Intent(this, MainActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.leftin, R.anim.leftout);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Converts the pager's 0-based index to a 1-based page number, so 7 means the last page.
     */
    private int getCurrentPage() {
        return pager.getCurrentItem() + 1;
    }

    /**
     * Builds a fresh PhotoPageFragment for each position from 0 to 6 and tells it which page it
     * shows. The state adapter may destroy and re-create these fragments as the user pages.
     */
    private class CoverPagerAdapter extends FragmentStatePagerAdapter {

        public CoverPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            PhotoPageFragment fragment = new PhotoPageFragment();
            fragment.setPage(pos);
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    @Override
    public void onBackPressed() {
        if (fromInfor) {
            finish();
        } else {
            // A getCurrentPage() of 4 or more means the user reached at least the fourth page
            // (index 3), which counts as having seen the intro.
            if (getCurrentPage() >= 4) {
                new PrefStore(getApplicationContext()).putBoolean("view_intro", true);
            }
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
        super.onBackPressed();
    }

}
