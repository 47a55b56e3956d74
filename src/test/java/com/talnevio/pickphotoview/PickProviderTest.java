/*
 * Saves bytes through StorageManager, turns the file into a content URI with FileProvider and
 * reads it back through the content resolver, expecting the same bytes.
 */
package com.talnevio.pickphotoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PickProviderTest {

    @Test
    public void servesASavedImageByContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Not a full PNG; saveImage writes the bytes as given, so any bytes round-trip.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String path = new StorageManager(context).saveImage(image, "resultImage");

        // getUriForFile throws IllegalArgumentException when the file lies outside every root the
        // provider is configured with.
        Uri uri = FileProvider.getUriForFile(context, "com.talnevio.pickphotoview.provider", new File(path));

        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }
}
