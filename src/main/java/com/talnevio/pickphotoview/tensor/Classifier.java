package com.talnevio.pickphotoview.tensor;

import android.app.ActivityManager;
import android.graphics.Bitmap;

/** An image-to-image net: gives back the filtered bitmap. */
public interface Classifier {
    Bitmap recognizeImage(Bitmap bitmap, ActivityManager.MemoryInfo memoryInfo);

    void enableStatLogging(boolean debug);

    String getStatString();

    void close();
}
