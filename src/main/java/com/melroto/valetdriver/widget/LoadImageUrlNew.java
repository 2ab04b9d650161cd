/*
 * Shows a remote image in an ImageView and resizes the view to fit it. load stores the progress
 * bar, target width and result handler in fields, and sets up the shared Universal Image Loader
 * once per instance. For a valid URL it then starts a DownloadBitmap task, and it makes taps on
 * the view send message 0 to the handler. Successful loads from both DownloadBitmap and the image
 * loader end in loadingComplete, which reads the stored width and progress bar, so those fields
 * follow the most recent load call. Failures appear as short toasts.
 */
package com.melroto.valetdriver.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;

public class LoadImageUrlNew {
    public String TAG = LoadImageUrlNew.class.getSimpleName();
    public Context mContext;
    private CustomToast toast;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ProgressBar imageProgressBar;

    /**
     * Current download task, kept so a later loadImageFromServer call can cancel it.
     */
    DownloadBitmap downloadBitmap;
    private Handler resultHandler;
    /**
     * Width mode read by loadingComplete: -1 fills the display, 0 keeps the image size capped to
     * the display, and any other value is a pixel width.
     */
    private int width;

    public LoadImageUrlNew(Context mContext) {
        this.mContext = mContext;
        this.toast = new CustomToast(this.mContext);
    }

    public void load(String url, ImageView imageView, ProgressBar imageProgressBar, int width, Handler resultHandler) throws Exception {
        this.imageProgressBar = imageProgressBar;
        this.resultHandler = resultHandler;
        this.width = width;

        // imageLoader and options are assigned only here, so loadImage relies on load having run
        // at least once on this instance.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(this.mContext));

            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_launcher)
                    .showImageOnFail(R.drawable.icon_c_alarm_error_solid_50_n)
                    .resetViewBeforeLoading() // 새로 불러오기 전에 뷰를 리셋
                    .cacheOnDisc()  // 디스크에 캐시
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED) // 미디어의 스케일 타입
                    .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(300)) // 보여줄때 형식
                    .build();
        }

        // An invalid URL is only logged; the view keeps its current content but still gets the
        // click listener below.
        if (Common.isValidUrl(url)) {
            loadImageFromServer(imageView, url);
        } else {
            myLog.e(TAG, "*** Invalid url error: " + url);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read at tap time, so a later load with another handler redirects
                // taps from earlier views too.
                if (LoadImageUrlNew.this.resultHandler != null) {
                    LoadImageUrlNew.this.resultHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Uses the image loader instead of DownloadBitmap; progress is shown on start and hidden on
     * failure, while success goes through loadingComplete.
     */
    public void loadImage(ImageView imageView, String url, final ProgressBar progress) {
        myLog.d(TAG, "*** URL:" + url);
        imageLoader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Any failure type not listed below leaves message null when it is passed to the
                // toast.
                String message = null;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "이미지 I/O 오류입니다.";
                        break;
                    case DECODING_ERROR:
                        message = "이미지 데이터 오류입니다.";
                        break;
                    case NETWORK_DENIED:
                        message = "다운로드가 거부되었습니다.";
                        break;
                    case OUT_OF_MEMORY:
                        message = "메모리가 부족합니다.";
                        break;
                    case UNKNOWN:
                        message = "알 수 없는 오류입니다.";
                        break;
                }
                toast.showToast(mContext, message, Toast.LENGTH_SHORT);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingComplete(final String url, View view, final Bitmap loadedImage) {
                loadingComplete(view, loadedImage);
            }
        });
    }

    /**
     * Example with width 0, a 1600x900 bitmap and a display size of 1080 by 1920: the width is
     * capped to 1080 and the height stays 900.
     */
    private void loadingComplete(View view, Bitmap loadedImage) {
        if (imageProgressBar != null) {
            imageProgressBar.setVisibility(View.GONE);
        }

        // width: -1 이면 화면 크기, 0 이면 화면 크기 이내의 원본 크기, 그 외에는 지정된 너비
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if(width == -1) {
            int[] displaySize = Common.getDisplaySize(mContext, false);
            layoutParams.width = displaySize[0];
            layoutParams.height = displaySize[1];
        } else if (width != 0) {
            // Only the width changes here; the height keeps whatever the layout params already
            // held.
            layoutParams.width = width;
        } else {
            int[] displaySize = Common.getDisplaySize(mContext, false);
            layoutParams.width = loadedImage.getWidth() > displaySize[0] ? displaySize[0] : loadedImage.getWidth();
            layoutParams.height = loadedImage.getHeight() > displaySize[1] ? displaySize[1] : loadedImage.getHeight();
        }

        view.setLayoutParams(layoutParams);

        // Adjusting bounds with FIT_CENTER keeps the bitmap's aspect ratio inside the size set
        // above.
        if (view instanceof ImageView) {
            ((ImageView)view).setAdjustViewBounds(true);    // 이미지 비율에 맞게 뷰 경계를 조정
            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((ImageView) view).setImageBitmap(loadedImage);
        } else if (view instanceof PhotoView) {
            ((ImageView)view).setAdjustViewBounds(true);    // 이미지 비율에 맞게 뷰 경계를 조정
            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((ImageView) view).setImageBitmap(loadedImage);
        }
        view.invalidate();
    }

    public void loadImageFromServer(final ImageView imageView, String url) {
        // 진행 중인 다운로드가 있으면 취소
        if (downloadBitmap != null) {
            downloadBitmap.cancel(true);
            downloadBitmap = null;
        }

        // Handler() binds to the calling thread's looper, so handleMessage runs there; what 0
        // carries a Bitmap, what 1 carries a String message, and other codes are ignored.
        downloadBitmap = new DownloadBitmap(mContext, imageProgressBar, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                myLog.d(TAG, "*** msg: " + msg.toString());
                switch (msg.what) {
                    case 0:
                        Bitmap bitmap = (Bitmap) msg.obj;
                        loadingComplete(imageView, bitmap);
                        break;
                    case 1:
                        // A non-String obj makes the cast throw; the exception is caught and
                        // printed so handling stops quietly.
                        try {
                            String strMessage = (String)msg.obj;
                            toast.showToast(mContext, strMessage, Toast.LENGTH_SHORT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        });

        downloadBitmap.execute(url);
    }

    /**
     * Any exception is printed and swallowed, so callers can call this even when load never ran.
     */
    public void destroy() {
        try {
            if (imageLoader != null)
                imageLoader.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
