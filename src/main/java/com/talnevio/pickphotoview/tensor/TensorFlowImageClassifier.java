package com.talnevio.pickphotoview.tensor;

import android.app.ActivityManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorFlowImageClassifier implements Classifier {
    private static final String TAG = "TensorFlowImageClassifier";

    // Only return this many results.
    private static final int MAX_RESULTS = 3;
    // Config values.

    private String inputName;
    private String outputName;

    private int inputSize;

    private int[] intValues;
    private int imageMean;
    private float imageStd;

    private Vector<String> labels = new Vector<>();

    private TensorFlowInferenceInterface inferenceInterface;

    private static final float THRESHOLD = 0.1f;

    private String[] outputNames;

    /**
     * Initializes a native TensorFlow session for classifying images.
     *
     * @param assetManager  The asset manager to be used to load assets.
     * @param modelStream   The stream of the model GraphDef protocol buffer.
     * @param inputSize     The input size. A square image of inputSize x inputSize is assumed.
     * @param imageMean     The assumed mean of the image values.
     * @param imageStd      The assumed std of the image values.
     * @param inputName     The label of the image input node.
     * @param outputName    The label of the output node.
     * @throws IOException
     */
    public static Classifier create(
            AssetManager assetManager,
            InputStream modelStream,
            int inputSize,
            int imageMean,
            float imageStd,
            String inputName,
            String outputName)
            throws IOException {
        TensorFlowImageClassifier classifier = new TensorFlowImageClassifier();

        classifier.inputName = inputName;
        classifier.outputName = outputName;

        classifier.inferenceInterface = new TensorFlowInferenceInterface(assetManager, modelStream);

        classifier.inputSize = inputSize;
        classifier.imageMean = imageMean;
        classifier.imageStd = imageStd;

        classifier.outputNames = new String[] {outputName};
        classifier.intValues = new int[inputSize * inputSize];

        return classifier;
    }

    private TensorFlowImageClassifier() {}

    @Override
    public Bitmap recognizeImage(Bitmap bitmap, ActivityManager.MemoryInfo memoryInfo) {
        if (bitmap == null) {
            // Couldn't get the data from the file, you may need to handle this in your code.
            return null;
        }

        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int imageSize = bitmap.getWidth() * bitmap.getHeight() * 3;

        byte[] byteValues1 = new byte[imageSize];
        byte[] byteValues2 = new byte[imageSize];

        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            byteValues1[i * 3 + 0] = (byte)((val >> 16) & 0xFF);
            byteValues1[i * 3 + 1] = (byte)((val >> 8) & 0xFF);
            byteValues1[i * 3 + 2] = (byte)((val >> 0) & 0xFF);
        }


        Log.e("memory avail", String.valueOf(memoryInfo.availMem / 1024 / 1024));

        // Copy the input data into TensorFlow.
        inferenceInterface.feed(inputName, byteValues1, 1, inputSize, inputSize, 3);

        // Run the inference call.
        inferenceInterface.run(outputNames, true /* enable debug statsOverlayLines */);


        inferenceInterface.fetch(outputName, byteValues2);

        for (int i = 0; i < intValues.length; ++i) {

            int vr = byteValues2[i * 3 + 0] & 0xFF;
            int vg = byteValues2[i * 3 + 1] & 0xFF;
            int vb = byteValues2[i * 3 + 2] & 0xFF;

            intValues[i] = Color.rgb(vr, vg, vb);

        }

        return Bitmap.createBitmap(intValues, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
    }

    @Override
    public void enableStatLogging(boolean debug) {
    }

    @Override
    public String getStatString() {
        return inferenceInterface.getStatString();
    }

    @Override
    public void close() {
        if (inferenceInterface != null) inferenceInterface.close();
    }
}
