/*
 * Loads a TensorFlow Lite mask classifier from the app's assets. create reads the label file line
 * by line into a list, stores the input size, memory-maps the model file and returns the object as
 * a MaskClassifier. The constructor is private, so create is the only way to make one. The label
 * file name carries an asset URI prefix that create strips, while the model file name is used as
 * given.
 */
package ralleren.ivohelper.mask;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The TensorFlow Lite mask classifier: its labels and its model file, mapped from the assets.
 */
public class TFFaceMaskDetectionModel implements MaskClassifier {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final List<String> labels = new ArrayList<>();
    private MappedByteBuffer model;
    private int inputSize;

    private TFFaceMaskDetectionModel() {}

    /** Memory-maps the model file in Assets. */
    private static MappedByteBuffer loadModelFile(AssetManager assets, String modelFilename) throws IOException {
        // openFd works only for assets stored uncompressed. The mapping stays valid after the
        // stream and descriptor close.
        try (AssetFileDescriptor fileDescriptor = assets.openFd(modelFilename);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            // The start offset and declared length select the asset's bytes within the package
            // file that holds it.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
        }
    }

    /**
     * Reads the labels, one a line, and maps the model. A missing file throws IOException.
     */
    public static MaskClassifier create(final AssetManager assetManager, final String modelFilename,
                                        final String labelFilename, final int inputSize) throws IOException {
        final TFFaceMaskDetectionModel classifier = new TFFaceMaskDetectionModel();
        // Cuts off as many characters as the prefix has, whatever they are, so labelFilename must
        // begin with that prefix. A shorter name throws StringIndexOutOfBoundsException.
        String actualFilename = labelFilename.substring(ASSET_PREFIX.length());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(actualFilename)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line becomes one label, empty lines included, in file order.
                classifier.labels.add(line);
            }
        }
        classifier.inputSize = inputSize;
        classifier.model = loadModelFile(assetManager, modelFilename);
        return classifier;
    }
}
