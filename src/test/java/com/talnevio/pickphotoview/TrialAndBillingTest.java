/*
 * Checks the free-trial limit and the in-app purchase flow around the Makeup button. Saved files
 * in the MakeApp folder, with chosen modification times, count as past runs; the billing service
 * bound by Host.install decides whether the pro item is owned, and log entries under fixed tags
 * show which path FilterActivity took.
 */
package com.talnevio.pickphotoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.BillingService;

@RunWith(RobolectricTestRunner.class)
public class TrialAndBillingTest {

    /**
     * The pro item's SKU, which the buy intent must name and which setOwned marks as bought.
     */
    private static final String PRO = "com.talnevio.makeapp.pro";

    private BillingService billing;
    private FilterActivity activity;

    @Before
    public void setUp() throws Exception {
        billing = Host.install();
        activity = Host.open(Host.start(Host.photo(80, 60)));
    }

    /** Puts count files in the folder that the trial counts, last modified at the given time. */
    private static List<File> saved(int count, long lastModified) throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(new File(Environment.getExternalStorageDirectory(), "MakeApp"), "saved" + i + ".png");
            assertTrue(file.createNewFile() && file.setLastModified(lastModified));
            files.add(file);
        }
        return files;
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * performClick alone is enough, with no looper idling, because the dialog must already be
     * showing when the click returns.
     */
    private AlertDialog pressPastTheTrial() {
        activity.findViewById(R.id.makeupButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trialEndShowsTheBuyDialogInsteadOfARunAndDeletingFilesDoesNotResetIt() throws Exception {
        // MAX_TRIAL_COUNT is 6, two files a run, so this counts as three runs, all dated now.
        List<File> files = saved(ResultActivity.MAX_TRIAL_COUNT, System.currentTimeMillis());

        AlertDialog dialog = pressPastTheTrial();

        assertEquals(activity.getString(R.string.trial_expired), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.purchase_full), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(logs("Answers").get(1).startsWith("Filter: Show buy dialog"));
        // No filter work may start while the trial is over.
        assertFalse(logs("Answers").toString().contains("Filter: Start filtering"));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // After the files are gone the dialog shows again, so the end of the trial is kept
        // somewhere other than the file count.
        for (File file : files) {
            assertTrue(file.delete());
        }
        pressPastTheTrial();
        assertFalse(logs("Answers").toString().contains("Filter: Start filtering"));
    }

    @Test
    public void filesSavedBeforeTheTrialDateDoNotCount() throws Exception {
        // Files this old are left out of the count, so all six don't stop a run.
        saved(ResultActivity.MAX_TRIAL_COUNT, 1496275200000L); // 1 June 2017

        assertNotNull(Host.press(activity, R.id.makeupButton));
    }

    @Test
    public void purchaseButtonStartsTheStoresBuyIntentForResult() throws Exception {
        saved(ResultActivity.MAX_TRIAL_COUNT, System.currentTimeMillis());

        pressPastTheTrial().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The buy button starts the store's buy intent for a result; the test expects request code
        // 1001.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        assertEquals(1001, request.requestCode);
        // Sending the pending intent starts the activity it wraps, which must name PRO in its sku
        // extra.
        request.send();
        assertEquals(PRO, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("sku"));
    }

    @Test
    public void proItemOwnedRunsPastTheTrial() throws Exception {
        saved(ResultActivity.MAX_TRIAL_COUNT, System.currentTimeMillis());
        // With PRO owned, six saved files no longer block a run, and the static PRO_VERSION flag
        // ends up true.
        billing.setOwned(PRO);

        assertNotNull(Host.press(activity, R.id.makeupButton));
        assertTrue(FilterActivity.PRO_VERSION);
    }

    @Test
    public void consumeAndOwnedItemsAskTheBillingService() {
        billing.setOwned(PRO);

        // Both calls are made directly, outside any button flow; their results show only in the
        // PURCHASE_TEST_F log.
        activity.checkOwnedItems();
        activity.consumePurchase();

        List<String> log = logs("PURCHASE_TEST_F");
        assertTrue(log.toString(), log.contains("contains pid? true"));
        assertTrue(log.toString(), log.contains("consumePurchase() - success : return 8"));
    }
}
