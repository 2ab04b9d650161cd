package com.melroto.valetdriver;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melroto.valetdriver.widget.myLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: settings, device and network state, dialogs, and value conversions.
 */
public final class Common {
    private static final String TAG = Common.class.getSimpleName();

    /**
     * Every setting lives in this one preferences file.
     */
    private static final String PREF_NAME = "valetdriver_config";
    private static final String PREF_DEVICE_UUID = "device_uuid";

    private Common() {
    }

    // ------------------------------------------------------------------ preferences

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory values at once, so a read on the next line sees the new value.
     */
    public static void saveSharedPreferencesString(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * "" when the key is not set.
     */
    public static String getSharedPreferencesString(String key, Context context) {
        return getPreferences(context).getString(key, "");
    }

    public static int getSharedPreferencesInt(String key, Context context, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void removeSharedPreferences(String key, Context context) {
        getPreferences(context).edit().remove(key).apply();
    }

    /**
     * A saved setting, or "" when it is not set.
     */
    public static String getConfig(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * True when the setting is saved with a non-empty value, whatever the value is.
     */
    public static boolean isSetConfig(Context context, String key) {
        return !TextUtils.isEmpty(getPreferences(context).getString(key, null));
    }

    /**
     * The device id saved at start-up, or defaultId when none is saved yet.
     */
    public static String getDefaultUUID(Context context, String defaultId) {
        String uuid = getPreferences(context).getString(PREF_DEVICE_UUID, null);
        return TextUtils.isEmpty(uuid) ? defaultId : uuid;
    }

    /**
     * Saves the device id the server knows this phone by; every request sends it.
     */
    public static void setNewDefaultUUID(Context context, String uuid) {
        getPreferences(context).edit().putString(PREF_DEVICE_UUID, uuid).apply();
    }

    // ------------------------------------------------------------------ device, network and app

    @SuppressWarnings("deprecation")
    public static boolean checkNetworkConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public static boolean checkGpsOn(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True while a screen of the app is in the foreground or visible.
     */
    public static boolean isRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == myPid) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }

    /**
     * The SIM's line number, with a +82 country code written as a leading 0. "" when there is none
     * or the phone permission is not granted.
     */
    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                number = tm.getLine1Number();
            }
        } catch (SecurityException e) {
            myLog.e(TAG, "*** getPhoneNumber: " + e.getMessage());
        }

        if (TextUtils.isEmpty(number)) {
            return "";
        }
        if (number.startsWith("+82")) {
            number = "0" + number.substring(3);
        }
        return number;
    }

    /**
     * The first Google account e-mail on the device, or "".
     */
    public static String getAccountEmailAddress(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            for (Account account : accounts) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            myLog.e(TAG, "*** getAccountEmailAddress: " + e.getMessage());
        }
        return "";
    }

    /**
     * Base64 of the SHA-1 of the app's signing certificate, or "" when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getKeyHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatures[0].toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            myLog.e(TAG, "*** getKeyHash: " + e.getMessage());
        }
        return "";
    }

    /**
     * The app's version name, or "" when it cannot be read.
     */
    public static String getVersionInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName != null ? packageInfo.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The CPU architecture name of the first ABI the device supports (aarch64, arm, x86_64 or
     * i686); another ABI is returned as it is.
     */
    public static String determineTermuxArchName() {
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        switch (abi) {
            case "arm64-v8a":
                return "aarch64";
            case "armeabi-v7a":
                return "arm";
            case "x86_64":
                return "x86_64";
            case "x86":
                return "i686";
            default:
                return abi;
        }
    }

    public static boolean appInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is there.
     */
    public static void appDownload(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ex) {
                myLog.e(TAG, "*** appDownload: " + ex.getMessage());
            }
        }
    }

    /**
     * Phones a number, with or without a "tel:" prefix; dashes are dropped.
     * mode 0 opens the dialer with the number filled in (a number the driver typed);
     * mode 1 places the call at once when CALL_PHONE is granted (the call centre), else dials.
     */
    public static void phoneCallAction(Context context, String phoneNumber, int mode) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        String number = phoneNumber.startsWith("tel:") ? phoneNumber.substring(4) : phoneNumber;
        number = number.replaceAll("-", "").trim();
        if (TextUtils.isEmpty(number)) {
            return;
        }

        String action = Intent.ACTION_DIAL;
        if (mode == 1 && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            action = Intent.ACTION_CALL;
        }

        Intent intent = new Intent(action, Uri.parse("tel:" + number));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ dialogs and UI

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String message) {
        // Plain line breaks in a message are kept as HTML breaks.
        String text = message != null ? message.replace("\n", "<br/>") : "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(text);
    }

    private static void sendWhat(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Like the app's other dialogs: no outside-touch cancel, and the back key closes the dialog
     * without telling the handler.
     */
    private static void showDialog(AlertDialog.Builder builder) {
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        try {
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-button dialog without a title; the button sends what 0.
     */
    public static void alertMessage(Activity activity, String message, String btnOk, final Handler handler) {
        alertMessage(activity, null, message, btnOk, handler);
    }

    /**
     * One-button dialog; the message may hold HTML. The button sends what 0.
     */
    public static void alertMessage(Activity activity, String title, String message, String btnOk, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(fromHtml(message));
        builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendWhat(handler, 0);
            }
        });
        showDialog(builder);
    }

    /**
     * Two-button dialog: yes sends what 0, no sends what 1.
     */
    public static void alertMessage(Activity activity, String title, String message, String btnYes, String btnNo, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(fromHtml(message));
        builder.setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendWhat(handler, 0);
            }
        });
        builder.setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendWhat(handler, 1);
            }
        });
        showDialog(builder);
    }

    /**
     * Three-button dialog: the buttons send what 0, 1 and 3 in that order.
     */
    public static void alertMessage(Activity activity, String title, String message, String btn1, String btn2, String btn3, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(fromHtml(message));
        builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendWhat(handler, 0);
            }
        });
        builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendWhat(handler, 1);
            }
        });
        builder.setNeutralButton(btn3, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendWhat(handler, 3);
            }
        });
        showDialog(builder);
    }

    /**
     * Dialog with an input field (digits only when isNumber). Both buttons send the typed text as
     * obj: OK with what 0, cancel with what 1.
     */
    public static void alertInputMessage(Activity activity, String title, String message, String btnOk, String btnCancel, boolean isNumber, final Handler handler) {
        final EditText input = new EditText(activity);
        input.setInputType(isNumber ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(fromHtml(message));
        builder.setView(input);
        builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (handler != null) {
                    Message.obtain(handler, 0, input.getText().toString()).sendToTarget();
                }
            }
        });
        builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (handler != null) {
                    Message.obtain(handler, 1, input.getText().toString()).sendToTarget();
                }
            }
        });
        showDialog(builder);
    }

    /**
     * Paints the status bar in the given colour (0 = transparent).
     */
    public static void setTaskBarColored(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Makes room in the top bar for the status bar: its height is added to the bar's top padding
     * (and to a fixed bar height).
     */
    public static void updateActionBarHeight(Activity activity, LinearLayout topBox) {
        int statusBarHeight = 0;
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
        }
        if (topBox == null || statusBarHeight <= 0) {
            return;
        }

        topBox.setPadding(topBox.getPaddingLeft(), topBox.getPaddingTop() + statusBarHeight, topBox.getPaddingRight(), topBox.getPaddingBottom());
        ViewGroup.LayoutParams params = topBox.getLayoutParams();
        if (params != null && params.height > 0) {
            params.height += statusBarHeight;
            topBox.setLayoutParams(params);
        }
    }

    /**
     * The keyboard's done/enter key on the field presses the button.
     */
    public static void addButtonEvent(final Button button, EditText editText) {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    button.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * {width, height} of the display in pixels: the whole screen when realSize, otherwise the area
     * the app may use.
     */
    @SuppressWarnings("deprecation")
    public static int[] getDisplaySize(Context context, boolean realSize) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (realSize) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    // ------------------------------------------------------------------ conversions and formatting

    /**
     * Straight-line distance in meters between two positions.
     */
    public static double getDistanceMeter(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * "850m" below a kilometre, "1.2km" from there on.
     */
    public static String makeHumanMeter(Context context, double meter) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (meter < 1000) {
            return String.format(locale, "%dm", (int) meter);
        }
        return String.format(locale, "%.1fkm", meter / 1000.0);
    }

    /**
     * How long ago the epoch-seconds time was ("5 minutes ago"), in the current language.
     */
    public static String getElapsedTime(Context context, long epochSeconds) {
        return DateUtils.getRelativeTimeSpanString(epochSeconds * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * "yyyy-MM-dd HH:mm" of an epoch-seconds time.
     */
    public static String getDateHourMin(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }

    /**
     * "yyyy-MM-dd" of an epoch-seconds time.
     */
    public static String getDateYMD(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }

    /**
     * Epoch seconds of a "yyyy-MM-dd HH:mm:ss" text; 0 when it cannot be read.
     */
    public static long stringToTimestamp(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return 0;
        }
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateTime.trim());
            return date != null ? date.getTime() / 1000L : 0;
        } catch (ParseException e) {
            myLog.e(TAG, "*** stringToTimestamp: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The current time as "yyyyMMddHHmmssSSS", for unique file names.
     */
    public static String getDate() {
        return getDate("yyyyMMddHHmmssSSS");
    }

    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * Only the digits of the text.
     */
    public static String justNumber(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("[^0-9]", "");
    }

    public static String toUpperString(String text) {
        if (text == null) {
            return "";
        }
        return text.toUpperCase(Locale.ENGLISH);
    }

    /**
     * True for an http or https URL with a host.
     */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) {
            return false;
        }
        return !TextUtils.isEmpty(Uri.parse(url).getHost());
    }

    /**
     * JPEG-compresses the picture and returns it as Base64 text; null for no picture.
     */
    public static String getBase64encodeImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The picture in a Base64 text; null when the text is empty or not a picture.
     */
    public static Bitmap getBase64decodeImage(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            myLog.e(TAG, "*** getBase64decodeImage: " + e.getMessage());
            return null;
        }
    }

    public static byte[] getBase64decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * The app's own picture folder; the system creates it when it is missing.
     */
    public static File getStoragePath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The language saved under "userlang", or the device's language when none is saved.
     */
    @SuppressWarnings("deprecation")
    public static Locale getConfigLanguageLocale(Context context) {
        String lang = getConfig(context, "userlang");
        if (!TextUtils.isEmpty(lang)) {
            return new Locale(lang);
        }
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * Map language: "ko" for Korean, "en" otherwise.
     */
    public static String getConfigLanguageForTMAP(Context context) {
        String lang = getConfigLanguageLocale(context).getLanguage();
        return "ko".equals(lang) ? "ko" : "en";
    }
}
