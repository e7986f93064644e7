/*
 * Shows one photo in a zoomable PhotoView through Glide, with a loading drawable while it loads
 * and load2 on failure. When Constant.USE_SSL is off, Glide's URL loader is first swapped for an
 * OkHttp loader before the load starts.
 */
package com.dorreno.pos.pages.pictureView;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.dorreno.pos.R;
import com.dorreno.pos.common.net.NoSSL;
import com.dorreno.pos.common.net.OkHttpUrlLoader;
import com.dorreno.pos.utils.Constant;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.InputStream;

/**
 * Shows one photo full size. The "imageUrl" extra is the picture's address; an absent or empty one
 * shows the error image.
 */
public class PictureViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);

        Toolbar toolbar = findViewById(R.id.picture_view_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Glide.get returns the app-wide instance, so this replacement affects every later Glide
        // load in the process, not only this screen.
        if (!Constant.USE_SSL) {
            // Same client as the thumbnails, so certificates are not checked.
            Glide.get(this)
                    .getRegistry()
                    .replace(
                            GlideUrl.class,
                            InputStream.class,
                            new OkHttpUrlLoader.Factory(NoSSL.getNoSSLClient()));
        }

        String imageUrl = getIntent().getStringExtra("imageUrl");
        PhotoView pv_picture = findViewById(R.id.pv_picture);
        // Glide.with(this) ties the request to this activity's lifecycle, so it stops when the
        // activity is destroyed.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.load2)
                    .into(pv_picture);
        } else {
            pv_picture.setImageResource(R.drawable.load2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item is consumed; only the up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
