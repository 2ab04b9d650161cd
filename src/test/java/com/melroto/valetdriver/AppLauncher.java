package com.melroto.valetdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the stand-in server and launches SplashScreen the way the
 * launcher does (permissions granted as a user grants them, one location fix), lets the start-up chain
 * run to the screen it lands on, prints that screen's name and text and saves target/screen.png.
 * Surefire runs it only when named: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestHost.server();
        TestHost.grantAll();
        TestHost.giveLocation(37.5665, 126.9780);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.melroto.valetdriver", SplashScreen.class.getName());
        Activity screen = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        AlertDialog seen = null;
        while (true) {
            Activity next = TestHost.follow(screen, 15000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (next != null) {
                System.out.println("screen: " + screen.getClass().getSimpleName() + " -> " + next.getClass().getSimpleName());
                screen = next;
            } else if (dialog != null && dialog != seen && dialog.isShowing()
                    && !isShown(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))) {
                // A one-button alert: the user reads it and taps its button.
                System.out.println("alert on " + screen.getClass().getSimpleName() + ": "
                        + TestHost.visibleText(dialog.getWindow().getDecorView()).replace('\n', ' '));
                seen = dialog;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                break;
            }
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("=== " + screen.getClass().getName());
        System.out.print(TestHost.visibleText(root));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != seen && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
            System.out.println("--- dialog");
            System.out.print(TestHost.visibleText(root));
        }
        File png = new File("target/screen.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static boolean isShown(Button button) {
        return button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0;
    }
}
