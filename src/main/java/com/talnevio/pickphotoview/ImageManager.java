/*
 * Encodes a bitmap as PNG bytes held in memory; the constructor's Context is not kept.
 */
package com.talnevio.pickphotoview;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageManager {

    public ImageManager(Context context) {
    }

    /** The bitmap as PNG bytes. */
    public byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the bytes written.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
