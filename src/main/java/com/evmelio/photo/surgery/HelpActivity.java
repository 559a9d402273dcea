/*
 * Reads the help-type extra from the starting intent, fills the title, text and picture with the
 * matching resource set, and closes when the close button is tapped.
 */
package com.evmelio.photo.surgery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fitness.model.shaper.body.camera.R;

/**
 * How to use a background cut tool: "helptype" 0 is the smart cut, 1 the lasso cut.
 */
public class HelpActivity extends AppCompatActivity {
    public static final String EXTRA_HELP_TYPE = "helptype";
    public static final int HELP_SMART_CUT = 0;
    public static final int HELP_LASSO_CUT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Only the value 1 selects the lasso set; a missing extra or any other number, say 5,
        // falls back to the smart-cut set.
        boolean lasso = getIntent().getIntExtra(EXTRA_HELP_TYPE, HELP_SMART_CUT) == HELP_LASSO_CUT;
        ((TextView) findViewById(R.id.help_tv_title)).setText(lasso ? R.string.help_lasso_title : R.string.help_smart_title);
        ((TextView) findViewById(R.id.help_tv_text)).setText(lasso ? R.string.help_lasso_text : R.string.help_smart_text);
        ((ImageView) findViewById(R.id.help_iv_image)).setImageResource(lasso ? R.drawable.help_lasso : R.drawable.help_smart);
        findViewById(R.id.help_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only ends this activity; it sets no result for the screen that started
                // it.
                finish();
            }
        });
    }
}
