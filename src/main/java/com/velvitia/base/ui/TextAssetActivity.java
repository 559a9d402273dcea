/*
 * Builds its whole screen in code: a padded TextView inside a ScrollView, filled once in onCreate
 * with the stream a subclass returns, which readText reads to the end and closes.
 */
package com.velvitia.base.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the text of openTextStream() in a scrolling view (id android.R.id.text1); nothing when it
 * gives null.
 */
public abstract class TextAssetActivity extends Activity {

    /**
     * readText closes the returned stream, so each call must hand over a fresh one.
     */
    public abstract InputStream openTextStream();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        // 16 dp in pixels; at density 2.0 this is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(readText(openTextStream()));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    private static String readText(InputStream is) {
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            // A read of -1 ends the loop at the end of the stream.
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        // Reached only after an IOException: returns the bytes read so far, decoded with the
        // platform default charset.
        return out.toString();
    }
}
