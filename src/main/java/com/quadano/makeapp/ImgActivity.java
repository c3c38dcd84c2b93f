package com.quadano.makeapp;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

/**
 * Shows, full screen, the base64 image (or data: URL) handed in its "img" extra.
 */
public class ImgActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String img = getIntent().getStringExtra("img");
        // Decodes what follows the first comma, dropping a data: URL header; with no comma indexOf
        // gives -1, so the whole string is decoded.
        byte[] bytes = Base64.decode(img.substring(img.indexOf(",") + 1), Base64.DEFAULT);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        setContentView(imageView);
    }
}
