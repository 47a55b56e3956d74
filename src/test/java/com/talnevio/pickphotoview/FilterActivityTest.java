/*
 * Drives FilterActivity under Robolectric from a picker-style start intent carrying an 80x60
 * half-red, half-blue photo. Tests cover the toolbar and buttons, closing by the left icon, pick
 * data carried from one start to the next, each button's crop-save-filter path into
 * ResultActivity, and an unreadable photo ending in an error toast.
 */
package com.talnevio.pickphotoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.talnevio.pickphotoview.cropper.CropperView;
import com.talnevio.pickphotoview.model.PickData;
import com.talnevio.pickphotoview.widget.MyToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private String photo;

    @Before
    public void setUp() throws Exception {
        // Empties the in-memory keystore and binds the billing service before any activity opens.
        Host.install();
        photo = Host.photo(80, 60);
    }

    @Test
    public void opensOnThePhotoWithToolbarAndBothButtons() {
        FilterActivity activity = Host.open(Host.start(photo));

        MyToolbar toolbar = activity.findViewById(R.id.myToolbar);
        // Index 1 is the title TextView, since MyToolbar adds the icon first.
        assertEquals("FILTER", ((TextView) toolbar.getChildAt(1)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((CropperView) activity.findViewById(R.id.imageview)).getDrawable()).getBitmap();
        // The screen shows the whole photo, not the square crop: it is still 80 wide, with the red
        // half at the top-left pixel.
        assertEquals(80, shown.getWidth());
        assertEquals(0xFFFF0000, shown.getPixel(0, 0));
        assertEquals("Makeup", ((Button) activity.findViewById(R.id.makeupButton)).getText().toString());
        assertEquals("Unmakeup", ((Button) activity.findViewById(R.id.unmakeupButton)).getText().toString());
    }

    @Test
    public void toolbarLeftIconClosesTheScreen() {
        FilterActivity activity = Host.open(Host.start(photo));

        ((MyToolbar) activity.findViewById(R.id.myToolbar)).getChildAt(0).performClick();

        // The clicked child 0 is the toolbar's left icon.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickDataHandedInIsReadBackByTheNextStart() {
        PickData pickData = new PickData();
        pickData.setToolbarColor(0xFF112233);
        Host.open(Host.start(photo).putExtra("intent_pick_Data", pickData));

        FilterActivity second = Host.open(Host.start(photo));

        // The second start carries no pick data, so this colour can only come from what the first
        // start stored.
        assertEquals(0xFF112233, ((ColorDrawable) second.findViewById(R.id.myToolbar).getBackground()).getColor());
    }

    /** Runs the button on the photo and checks the saved crop, the result and the result screen. */
    private void run(int buttonId, boolean isMakeup, String classifierLogTag) throws Exception {
        // press gives null when neither a screen nor a toast appears within its time limit, which
        // the next assertion catches.
        Intent result = Host.press(Host.open(Host.start(photo)), buttonId);

        assertNotNull("ResultActivity started", result);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails as well.
        assertEquals(isMakeup, result.getBooleanExtra("isMakeup", !isMakeup));
        File saved = new File(Environment.getExternalStorageDirectory(), "MakeApp");
        File original = new File(result.getStringExtra("originalImage"));
        File output = new File(result.getStringExtra("resultImage"));
        assertEquals(saved, original.getParentFile());
        assertEquals(saved, output.getParentFile());
        Bitmap crop = BitmapFactory.decodeFile(original.getPath());
        Bitmap filtered = BitmapFactory.decodeFile(output.getPath());
        assertEquals(FilterActivity.INPUT_SIZE, crop.getWidth());
        assertEquals(FilterActivity.INPUT_SIZE, crop.getHeight());
        // the centred 60x60 square of the 80x60 photo: red left half, blue right half
        assertEquals(0xFFFF0000, crop.getPixel(290, 300));
        // The centred square of the 80x60 photo starts at x=(80-60)/2=10, so the colour edge at
        // x=40 falls at 30 of 60, the crop's middle: red must fill its left half and blue its
        // right.
        assertEquals(0xFF0000FF, crop.getPixel(310, 300));
        assertTrue("the stand-in net gives its input back", filtered.sameAs(crop));
        // A log entry under the tag passed in shows which classifier path ran.
        assertFalse(ShadowLog.getLogsForTag(classifierLogTag).isEmpty());

        assertTrue(Host.shownResult(result).sameAs(filtered));
    }

    @Test
    public void makeupRunsTheNetAndShowsTheResult() throws Exception {
        run(R.id.makeupButton, true, "WTF");
    }

    @Test
    public void unmakeupRunsTheNetAndShowsTheResult() throws Exception {
        run(R.id.unmakeupButton, false, "WTF");
    }

    @Test
    public void bothFiltersRunThroughTensorFlow() throws Exception {
        // The classifier choice is a static field; the finally block sets it away from
        // "tensorflow" so later tests in the same class loader don't inherit it.
        FilterActivity.CLASSIFIER = "tensorflow";
        try {
            run(R.id.makeupButton, true, "memory avail");
            run(R.id.unmakeupButton, false, "memory avail");
        } finally {
            FilterActivity.CLASSIFIER = "not tensorflow";
        }
    }

    @Test
    public void photoThatCannotBeDecodedGivesTheErrorToast() throws Exception {
        // Same folder, but a file name never written, so decoding the photo yields nothing.
        photo = new File(photo).getParent() + "/missing.png";

        FilterActivity activity = Host.open(Host.start(photo));
        // press stops on the error toast, with no screen started.
        assertNull(Host.press(activity, R.id.makeupButton));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: Cropping current bitmap"));
        assertFalse("the progress dialog is hidden", ShadowDialog.getLatestDialog().isShowing());

        // Clearing the toast makes the next press wait for a new one; a fresh toast shows the
        // button still works after the failure.
        ShadowToast.reset();
        assertNull(Host.press(activity, R.id.unmakeupButton));
        assertNotNull("a second press runs again", ShadowToast.getLatestToast());
    }
}
