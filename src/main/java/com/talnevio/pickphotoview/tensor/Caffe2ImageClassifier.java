/*
 * Wraps a native Caffe2 network that turns an image into another image. create reads both
 * serialized nets into memory and passes them to native code. recognizeImage converts a bitmap's
 * pixels into a normalized planar float buffer, runs the native call and builds a new bitmap from
 * its float output. The pixel array sized in create is reused by every recognizeImage call, so
 * each bitmap must match inputSize.
 */
package com.talnevio.pickphotoview.tensor;

import android.app.ActivityManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

public class Caffe2ImageClassifier implements Classifier {
    private static final String TAG = "Caffe2ImageClassifier";

    private byte[] initNetBytes;
    private byte[] predictNetBytes;
    private boolean          run_HWC = false;

    private String inputName;
    private String outputName;

    private int inputSize;


    /**
     * Holds inputSize*inputSize packed colors; it is allocated once in create and refilled by each
     * recognizeImage call.
     */
    private int[] intValues;

    private int[] intValues2;

    private String[] outputNames;

    private Vector<String> labels = new Vector<>();



    public native void initCaffe2 (byte[] initNetBytes, byte[] predictNetBytes, int initNetBytesLength, int predictNetBytesLength);
    public native float[] classificationFromCaffe2(FloatBuffer pixelBuffer, int w, int h, FloatBuffer pixelBuffer2, boolean run_HWC);

    private Caffe2ImageClassifier()
    {

    }

    /**
     * Reads the stream to its end in 16 KiB chunks and returns every byte read; the stream is left
     * open for the caller to close.
     */
    private static byte[] streamToBytes(InputStream stream) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384];

        int nRead = 0;
        while ((nRead = stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }

    public static Classifier create(AssetManager assetManager,
                                    InputStream modelInitStream,
                                    InputStream modelPredictStream,
                                    int inputSize,
                                    int imageMean,
                                    float imageStd,
                                    String inputName,
                                    String outputName)
            throws IOException {
        Caffe2ImageClassifier classifier = new Caffe2ImageClassifier();

        classifier.inputName = inputName;
        classifier.outputName = outputName;

        classifier.initNetBytes = streamToBytes(modelInitStream);
        classifier.predictNetBytes = streamToBytes(modelPredictStream);
        classifier.inputSize = inputSize;
        classifier.outputNames = new String[] {outputName};
        classifier.intValues = new int[inputSize * inputSize];
        // Runs only after both streams have been read completely, so a failed read throws before
        // any native setup happens.
        classifier.initCaffe2(classifier.initNetBytes, classifier.predictNetBytes, classifier.initNetBytes.length, classifier.predictNetBytes.length);
        return classifier;
    }



    @Override
    public Bitmap recognizeImage(Bitmap bitmap, ActivityManager.MemoryInfo memoryInfo) {
        if (bitmap == null) {
            // Couldn't get the data from the file, you may need to handle this in your code.
            return null;
        }

        // getPixels writes width*height values into intValues, and the loops below walk
        // intValues.length, so the bitmap must have exactly inputSize*inputSize pixels or indexing
        // goes out of bounds.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());


        Log.e("WTF", String.valueOf(bitmap.getByteCount()));
        Log.e("WTF conf", String.valueOf(bitmap.getConfig()));

        int imageSize = bitmap.getWidth() * bitmap.getHeight() * 3;

        byte[] byteValues1 = new byte[imageSize];
        byte[] byteValues2 = new byte[imageSize];
        float[] floatValues1 = new float[imageSize];
        float[] floatValues2 = new float[imageSize];

        float max = -1000.0f;
        float min = 1000.0f;

        float maxb = -1000.0f;
        float minb = 1000.0f;

        for (int i = 0; i < intValues.length; ++i) {
            final int pixel = intValues[i];

            // Maps each 0..255 channel to -1..1: 0 gives -1.0, 255 gives 1.0, and 51 gives
            // 51/127.5-1 = -0.6.
            floatValues1[i * 3 + 0] = ((Color.red(pixel)) / 127.5f) - 1.0f;
            floatValues1[i * 3 + 1] = ((Color.green(pixel)) / 127.5f) - 1.0f;
            floatValues1[i * 3 + 2] = ((Color.blue(pixel)) / 127.5f) - 1.0f;

            // max and min track only the red values from this interleaved pass and are logged
            // below.
            max = Math.max(floatValues1[i * 3], max);
            min = Math.min(floatValues1[i * 3], min);

            maxb = Math.max(byteValues1[i * 3], maxb);
            minb = Math.min(byteValues1[i * 3], minb);

        }

        // Overwrite with planar (CHW) layout: all reds, then greens, then blues
        for (int i = 0; i < intValues.length; ++i) {
            final int pixel = intValues[i];

            // With N = intValues.length, pixel i's red goes to index i, green to N+i and blue to
            // 2N+i; in a 2x2 image, pixel 1's green lands at index 5.
            floatValues1[i + 0 * intValues.length] = ((Color.red(pixel)) / 127.5f) - 1.0f;
            floatValues1[i + 1 * intValues.length] = ((Color.green(pixel)) / 127.5f) - 1.0f;
            floatValues1[i + 2 * intValues.length] = ((Color.blue(pixel)) / 127.5f) - 1.0f;

        }



        Log.e("WTF max", String.valueOf(max));
        Log.e("WTF min", String.valueOf(min));
        Log.e("WTF maxb", String.valueOf(maxb));
        Log.e("WTF minb", String.valueOf(minb));


        // Allocates a direct buffer with 4 bytes per float in native byte order, so native code
        // can read the floats in place.
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(floatValues1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        floatBuffer.put(floatValues1);
        // put leaves the position at the end, so rewinding to 0 exposes the whole buffer from its
        // start.
        floatBuffer.position(0);

        // The same buffer is passed as both pixel arguments with run_HWC false; the returned array
        // must hold at least 3*N values in the same planar order.
        float[] data = classificationFromCaffe2(floatBuffer, bitmap.getWidth(), bitmap.getHeight(), floatBuffer, run_HWC);

        intValues2 = new int[intValues.length];
        for (int i = 0; i < intValues.length; i++)
        {
            // Inverts the input scaling: an output of 0.0 becomes (0+1)*127.5 = 127.5, which the
            // cast truncates to 127.
            double rf = (data[i + 0 * intValues.length ] + 1.0f) * 127.5;
            int r = (int)(rf);

            double gf = (data[i + 1 * intValues.length ] + 1.0f) * 127.5;
            int g = (int)(gf);

            double bf = (data[i + 2 * intValues.length ] + 1.0f) * 127.5;
            int b = (int)(bf);

            intValues2[i] = Color.rgb(r,g,b);

        }

        // Builds the result from intValues2, which is replaced with a new array on every call.
        return Bitmap.createBitmap(intValues2, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Override
    public void enableStatLogging(boolean b) {

    }

    @Override
    public String getStatString() {
        return "Stat String Stub";
    }

    @Override
    public void close() {

    }
}
