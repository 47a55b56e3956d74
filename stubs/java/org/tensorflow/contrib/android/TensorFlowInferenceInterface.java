/*
 * Stand-in for tensorflow-android's TensorFlowInferenceInterface: the served one runs only on Android's
 * native engine. It reads the graph it is given and runs it as a graph whose outputs give back the input fed.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {

    private final int graphSize;
    private final Map<String, byte[]> fed = new HashMap<>();
    private final Map<String, byte[]> outputs = new HashMap<>();
    private int runs;

    public TensorFlowInferenceInterface(AssetManager assetManager, InputStream model) {
        try {
            graphSize = model.readAllBytes().length;
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from the stream", e);
        }
    }

    public void feed(String inputName, byte[] src, long... dims) {
        fed.put(inputName, src.clone());
    }

    /**
     * Unlike the library, which evaluates the loaded graph, this gives every requested output the
     * one fed input's bytes unchanged.
     */
    public void run(String[] outputNames, boolean enableStats) {
        if (fed.size() != 1) {
            throw new IllegalStateException("the graph takes one input, " + fed.size() + " fed");
        }
        byte[] input = fed.values().iterator().next();
        for (String name : outputNames) {
            outputs.put(name, input);
        }
        fed.clear();
        runs++;
    }

    public void fetch(String outputName, byte[] dst) {
        byte[] output = outputs.get(outputName);
        if (output == null) {
            throw new IllegalArgumentException("no output " + outputName + " was run");
        }
        System.arraycopy(output, 0, dst, 0, Math.min(output.length, dst.length));
    }

    public String getStatString() {
        return "graph of " + graphSize + " bytes, " + runs + " runs";
    }

    public void close() {
        fed.clear();
        outputs.clear();
    }
}
