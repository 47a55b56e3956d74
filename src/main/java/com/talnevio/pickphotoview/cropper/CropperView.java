package com.talnevio.pickphotoview.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows a bitmap fitted to its centre under a square crop frame. */
public class CropperView extends ImageView {

    private Bitmap bitmap;

    public CropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fitToCenter() {
        setScaleType(ScaleType.FIT_CENTER);
    }

    public boolean isMakeSquare() {
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /** The part of the bitmap inside the crop frame: the largest square at its centre. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }
}
