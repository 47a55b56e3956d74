package com.talnevio.pickphotoview;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves images in the external-storage folder that the trial counter lists. */
public class StorageManager {

    private static final String TAG = "StorageManager";

    public StorageManager(Context context) {
    }

    private File folder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "MakeApp");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "can't make " + folder);
        }
        return folder;
    }

    /** Makes sure the folder exists before an image from {@code imagePath} is filtered. */
    public void prepareFolder(String imagePath) {
        folder();
    }

    /** Writes the bytes to a new file whose name holds {@code name}; returns its path, or null. */
    public String saveImage(byte[] bytes, String name) {
        try {
            File file = File.createTempFile(name + "_", ".png", folder());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "can't save " + name, e);
            return null;
        }
    }
}
