package com.valtavel.read.assalehine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the launcher does (MAIN/LAUNCHER intent from the manifest) inside
 * Robolectric, the host here, and prints what is on screen. Its name does not match Surefire's
 * default includes, so plain "mvn test" skips it; run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void launch() throws Exception {
        final Activity activity = Device.launch().get();

        final View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getComponentName().flattenToShortString()
                + " (" + decor.getWidth() + "x" + decor.getHeight() + " px) ===");
        dump(decor);
        System.out.println("=== end of screen ===");

        final String png = System.getProperty("screenshot");
        if (png != null) {
            final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bitmap));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot written to " + png);
        }
    }

    private static void dump(final View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            final CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                final int[] xy = new int[2];
                v.getLocationOnScreen(xy);
                System.out.println(String.format("[%4d,%4d] %s", xy[0], xy[1], t));
            }
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i));
            }
        }
    }
}
