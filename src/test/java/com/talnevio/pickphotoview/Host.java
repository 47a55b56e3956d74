/*
 * Shared Robolectric helpers: install resets the device keystore and binds billing, photo writes a
 * test image, start and open launch FilterActivity, press clicks and waits for an outcome, and
 * shownResult opens ResultActivity on the intent FilterActivity started.
 */
package com.talnevio.pickphotoview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Collections;

import stubs.AndroidKeyStoreProvider;
import stubs.BillingService;

/** The host's part under Robolectric: a fresh device keystore, the bound billing service, the picker's start. */
final class Host {

    private Host() {
    }

    static BillingService install() throws Exception {
        // Adds the provider only once per process; its key pairs live in a static map that
        // survives from test to test.
        AndroidKeyStoreProvider.install();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting every alias gives each test an empty keystore; aliases() hands back a copy, so
        // removing entries while looping over it works.
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
        Application app = RuntimeEnvironment.getApplication();
        BillingService billing = new BillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A bindService call with an intent like bind gets this BillingService as its binder, so
        // the app talks to the in-process object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), billing);
        return billing;
    }

    /** A PNG in the app's cache folder whose left half is red and right half blue, of the given size. */
    static String photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        // Columns from width/2 on turn blue; for width 80 that is x=40 to 79, leaving 0 to 39 red.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, 0xFF0000FF);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static FilterActivity open(Intent intent) {
        // setup runs the activity through create, start and resume; idling the main looper then
        // runs whatever those steps posted.
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent start(String imagePath) {
        return new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("originalImage", imagePath);
    }

    /** Opens ResultActivity on the intent that reached it; the bitmap it shows. */
    static Bitmap shownResult(Intent result) {
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        // ResultActivity sets its ImageView as the content view, so it is child 0 of
        // android.R.id.content.
        ImageView shown = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((BitmapDrawable) shown.getDrawable()).getBitmap();
    }

    /** Clicks the button, then runs the main looper until a screen is started or a toast shows. */
    static Intent press(FilterActivity activity, int buttonId) throws InterruptedException {
        activity.findViewById(buttonId).performClick();
        // Polls every 20 ms for up to 20 seconds, idling the main looper each time so work posted
        // back from background threads runs.
        long end = System.currentTimeMillis() + 20000;
        Intent started = null;
        // A toast already shown before the click ends the loop at once, which is why a caller
        // resets ShadowToast between presses; null comes back when a toast appeared or time ran
        // out.
        while (started == null && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }
}
