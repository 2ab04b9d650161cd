package com.melroto.valetdriver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.melroto.valetdriver.widget.myLog;

import java.util.Locale;

/**
 * Text-to-speech for the driver. The splash screen starts it so the speech engine is ready; an
 * Intent with the extra "message" reads that text aloud (in Korean, or the device language if
 * Korean is not available).
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener {
    private static final String TAG = TTSService.class.getSimpleName();
    public static final String EXTRA_MESSAGE = "message";

    private TextToSpeech tts;
    private boolean isReady = false;
    private String pendingMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        tts = new TextToSpeech(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart gives a null intent: nothing to say then.
        String message = (intent != null) ? intent.getStringExtra(EXTRA_MESSAGE) : null;
        if (!TextUtils.isEmpty(message)) {
            if (isReady) {
                speak(message);
            } else {
                pendingMessage = message;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onInit(int status) {
        myLog.d(TAG, "*** onInit: " + status);
        if (status != TextToSpeech.SUCCESS) return;

        int result = tts.setLanguage(Locale.KOREAN);
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.getDefault());
        }
        isReady = true;

        if (!TextUtils.isEmpty(pendingMessage)) {
            speak(pendingMessage);
            pendingMessage = null;
        }
    }

    private void speak(String message) {
        myLog.d(TAG, "*** speak: " + message);
        tts.speak(message, TextToSpeech.QUEUE_ADD, null, String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
