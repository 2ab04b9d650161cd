package com.melroto.valetdriver.webview;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes each page title to the screen's MyWebInterface, and lets pages use the geolocation the
 * screens enable in their WebView settings.
 */
public class MyWebChromeClient extends WebChromeClient {
    private MyWebInterface myWebInterface;

    public MyWebChromeClient() {
        super();
    }

    public void setMyWebInterface(MyWebInterface myWebInterface) {
        this.myWebInterface = myWebInterface;
    }

    /**
     * The title goes to the interface set with setMyWebInterface. Without one, it goes to the
     * screen holding the WebView when that screen implements MyWebInterface (SubContent).
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        MyWebInterface target = myWebInterface != null ? myWebInterface : findWebInterface(view.getContext());
        if (target != null) {
            target.onTitleChanged(title);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // allow, but do not remember it
        callback.invoke(origin, true, false);
    }

    private MyWebInterface findWebInterface(Context context) {
        while (context != null) {
            if (context instanceof MyWebInterface) {
                return (MyWebInterface) context;
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
