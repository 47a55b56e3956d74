package com.talnevio.pickphotoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

import com.talnevio.pickphotoview.cropper.CropperView;
import com.talnevio.pickphotoview.model.PickData;
import com.talnevio.pickphotoview.widget.MyToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private String photo;

    @Before
    public void setUp() throws Exception {
        Host.install();
        photo = Host.photo(80, 60);
    }

    @Test
    public void opensOnThePhotoWithToolbarAndBothButtons() {
        FilterActivity activity = Host.open(Host.start(photo));

        MyToolbar toolbar = activity.findViewById(R.id.myToolbar);
        assertEquals("FILTER", ((TextView) toolbar.getChildAt(1)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((CropperView) activity.findViewById(R.id.imageview)).getDrawable()).getBitmap();
        assertEquals(80, shown.getWidth());
        assertEquals(0xFFFF0000, shown.getPixel(0, 0));
        assertEquals("Makeup", ((Button) activity.findViewById(R.id.makeupButton)).getText().toString());
        assertEquals("Unmakeup", ((Button) activity.findViewById(R.id.unmakeupButton)).getText().toString());
    }

    @Test
    public void toolbarLeftIconClosesTheScreen() {
        FilterActivity activity = Host.open(Host.start(photo));

        ((MyToolbar) activity.findViewById(R.id.myToolbar)).getChildAt(0).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickDataHandedInIsReadBackByTheNextStart() {
        PickData pickData = new PickData();
        pickData.setToolbarColor(0xFF112233);
        Host.open(Host.start(photo).putExtra("intent_pick_Data", pickData));

        FilterActivity second = Host.open(Host.start(photo));

        assertEquals(0xFF112233, ((ColorDrawable) second.findViewById(R.id.myToolbar).getBackground()).getColor());
    }
}
