package com.evmelio.photo.surgery;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fitness.model.shaper.body.camera.R;
import com.evmelio.photo.surgery.guide.PrefStore;

/**
 * The home screen. On the first run it hands over to the tour, which comes back here when it ends.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the launcher's start hands over to an unseen tour. CoverActivity comes back here
        // with a plain intent when the tour ends or back is pressed, and then the home shows.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())
                && !new PrefStore(getApplicationContext()).getBoolean("view_intro")) {
            startActivity(new Intent(this, CoverActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_btn_gallery).setOnClickListener(this);
        findViewById(R.id.main_btn_tour).setOnClickListener(this);
        findViewById(R.id.main_btn_credits).setOnClickListener(this);
        findViewById(R.id.main_btn_settings).setOnClickListener(this);
        // The settings cover the menu while they are on the back stack.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean shown = getFragmentManager().getBackStackEntryCount() > 0;
                findViewById(R.id.main_settings_container).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_btn_gallery:
                startActivity(new Intent(this, HamGallery.class));
                break;
            case R.id.main_btn_tour:
                startActivity(new Intent(this, CoverActivity.class)
                        .putExtra(CoverActivity.EXTRA_FROM_INFOR, true));
                break;
            case R.id.main_btn_credits:
                startActivity(new Intent(this, CreditActivity.class));
                break;
            case R.id.main_btn_settings:
                getFragmentManager().beginTransaction()
                        .replace(R.id.main_settings_container, new SettingsFragment())
                        .addToBackStack(null).commit();
                break;
        }
    }
}
