package com.talnevio.pickphotoview;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start (README): opens FilterActivity on -Dimage=FILE as a picker would, presses -Dbutton=Makeup or
 * Unmakeup and prints what reached ResultActivity. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host.install();
        FilterActivity activity = Host.open(Host.start(new File(System.getProperty("image")).getAbsolutePath()));
        boolean unmakeup = "Unmakeup".equalsIgnoreCase(System.getProperty("button", "Makeup"));
        Intent result = Host.press(activity, unmakeup ? R.id.unmakeupButton : R.id.makeupButton);
        if (result == null) {
            System.out.println("No result. Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("ResultActivity started: " + result.getComponent().getClassName());
        for (String key : result.getExtras().keySet()) {
            System.out.println("  " + key + " = " + result.getExtras().get(key));
        }
        Bitmap bitmap = Host.shownResult(result);
        System.out.println("ResultActivity shows a " + bitmap.getWidth() + "x" + bitmap.getHeight() + " image");
    }
}
