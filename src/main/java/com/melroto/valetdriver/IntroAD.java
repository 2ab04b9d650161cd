/*
 * Shows a full-screen ad image and lets the user dismiss it. The image address and link target
 * come from the launching Intent's extras "adurl" and "url". setUI initialises the shared
 * Universal Image Loader and the display options before loadImage uses them. Tapping the image
 * opens the link target in whatever app handles it. Both buttons close the screen, and "keep"
 * first records the current time in shared preferences.
 */
package com.melroto.valetdriver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melroto.valetdriver.widget.CustomToast;
import com.melroto.valetdriver.widget.myLog;

public class IntroAD extends AppCompatActivity {
    private  ImageLoader imageLoader;
    /**
     * Built in setUI together with imageLoader; loadImage reads both, so it has to run after setUI
     * has initialised them.
     */
    private  DisplayImageOptions options;
    private Context mContext;
    private String TAG = "IntroAD";
    private CustomToast toast;
    private ProgressBar imageProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base context is what the toast, the loader configuration and the preference write
        // all receive.
        mContext = getBaseContext();
        Common.setTaskBarColored(this,0);
        setContentView(R.layout.intro_ad);
        toast = new CustomToast(mContext);
        setUI();
    }

    private void setUI(){
        myLog.d(TAG,"*** setUI!" );
        ImageView img_ad = findViewById(R.id.intro_ad_image);
        imageProgressBar = findViewById(R.id.progress_bar);

        if (getIntent() != null) {
            // "adurl" is the image to download and show; "url" is the page opened when the image
            // is tapped.
            final String adurl = getIntent().getExtras().getString("adurl");
            final String url = getIntent().getExtras().getString("url");

            imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process-wide singleton; it is configured here with the library
            // defaults before the first displayImage call.
            imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
            // An empty or failed URI shows the noimage drawable. The view is cleared before each
            // load and results are cached on disk. Decoding downsamples by an integer factor and
            // uses RGB_565 at 2 bytes per pixel. The image fades in over 300 ms.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.noimage)
                    .showImageOnFail(R.drawable.noimage)
                    .resetViewBeforeLoading()
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

            loadImage(img_ad,adurl,imageProgressBar);

            img_ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    outlink(url);
                }
            });
        }

        Button btn_keep = findViewById(R.id.intro_ad_btn_keep);
        Button btn_close = findViewById(R.id.intro_ad_btn_close);


        View.OnClickListener btn_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                    case R.id.intro_ad_btn_close:
                        nextStep();
                        break;
                    case R.id.intro_ad_btn_keep:

                        // The value is whole seconds since the epoch stored as text; for example
                        // 1234567 ms becomes "1234".
                        Common.saveSharedPreferencesString("keep_ad", String.valueOf(System.currentTimeMillis() / 1000), mContext);
                        nextStep();
                        break;
                }

            }
        };

        btn_close.setOnClickListener(btn_listener);
        btn_keep.setOnClickListener(btn_listener);

    }

    /**
     * Only finishes this activity, so the user returns to whatever activity launched it.
     */
    private void nextStep(){
        finish();


    }

    private void outlink(String url){
        // The system chooses the app that handles this URI, for example a browser for an http
        // address.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Shows the progress bar while the download runs and hides it on both success and failure; the
     * loader itself puts the bitmap or the fallback drawable into img.
     */
    public void loadImage(ImageView img, String loadURL,final ProgressBar progress){
        myLog.d(TAG,"------ loadImage URL:" + loadURL );
        imageLoader.displayImage(loadURL, img, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String message = null;
                // Each failure type maps to a short English message for the toast; types not
                // listed here leave message null.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Unsupported URI scheme";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                }

                toast.showToast(mContext,message,Toast.LENGTH_SHORT);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                // The bitmap is not used here because the loader has already shown it through the
                // fade-in displayer.
                progress.setVisibility(View.GONE);
            }
        });
    }
}
