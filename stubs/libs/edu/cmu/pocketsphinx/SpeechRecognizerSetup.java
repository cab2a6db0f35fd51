// Stand-in for pocketsphinx (edu.cmu.pocketsphinx, not served; a speech recognizer): collects the
// decoder's settings (models, dictionary, thresholds), which the stand-in recognizer does not
// need, and makes the recognizer.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizerSetup {

    private final Map<String, Object> mConfig = new HashMap<>();

    private SpeechRecognizerSetup() {
    }

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        mConfig.put("-hmm", model);
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        mConfig.put("-dict", dictionary);
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        mConfig.put("-rawlogdir", dir);
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        mConfig.put("-kws_threshold", threshold);
        return this;
    }

    public SpeechRecognizerSetup setBoolean(String key, boolean value) {
        mConfig.put(key, value);
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer();
    }
}
