/*
 * Supplies the base TextAssetActivity with a stream over the bundled credit.txt asset; if opening
 * fails, it prints the stack trace and returns null.
 */
package com.evmelio.photo.surgery;

import android.content.res.AssetManager;

import com.velvitia.base.ui.TextAssetActivity;

import java.io.IOException;
import java.io.InputStream;

public class CreditActivity extends TextAssetActivity {

    @Override
    public InputStream openTextStream() {
        AssetManager am = getAssets();
        InputStream is = null;
        String filename = "credit.txt";
        try {
            is = am.open(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }
}
