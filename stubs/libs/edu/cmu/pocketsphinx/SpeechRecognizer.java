// Stand-in for pocketsphinx (edu.cmu.pocketsphinx, not served; a speech recognizer that needs a
// microphone). What the user says is the text file named by the system property
// "smartdriving.speech.file", one phrase a line, heard in order, one phrase per main-looper turn
// while a search is listening. A phrase is heard once (a new recognizer goes on where the last
// one stopped; a file at another path is heard from its start). The listening search reports a
// phrase it recognizes as a partial result: a keyphrase search only its keyphrase, a grammar
// search only phrases made of the words of its grammar file; other phrases pass unreported.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpeechRecognizer {

    private static final String PHRASES_PROPERTY = "smartdriving.speech.file";

    // the phrase file being heard and how many of its phrases have been heard
    private static String sHeardFile;
    private static int sHeard;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> mListeners = new ArrayList<>();
    // search name -> keyphrase, for keyphrase searches
    private final Map<String, String> mKeyphrases = new HashMap<>();
    // search name -> words (lower case -> as the grammar spells them), for grammar searches
    private final Map<String, Map<String, String>> mGrammars = new HashMap<>();
    private String mSearchName;
    private boolean mListening;
    private int mSession;

    SpeechRecognizer() {
    }

    public void addListener(RecognitionListener listener) {
        mListeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String keyphrase) {
        mKeyphrases.put(name, keyphrase);
    }

    /** The grammar's words are the words of its rule bodies (after "="), rule names excluded. */
    public void addGrammarSearch(String name, File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        text = text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "");
        Map<String, String> words = new HashMap<>();
        for (String statement : text.split(";")) {
            int eq = statement.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String body = statement.substring(eq + 1).replaceAll("<[^>]*>", " ").replaceAll("/[^/]*/", " ");
            for (String word : body.split("[^\\p{L}\\p{N}'_-]+")) {
                if (!word.isEmpty()) {
                    words.put(word.toLowerCase(Locale.US), word);
                }
            }
        }
        mGrammars.put(name, words);
    }

    public void startListening(String searchName) {
        mSearchName = searchName;
        mListening = true;
        final int session = ++mSession;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                hear(session);
            }
        });
    }

    public void stop() {
        mListening = false;
    }

    public void cancel() {
        mListening = false;
    }

    public void shutdown() {
        mListening = false;
        mListeners.clear();
    }

    private void hear(final int session) {
        if (!mListening || session != mSession) {
            return;
        }
        String phrase = nextPhrase();
        if (phrase == null) {
            return;
        }
        String recognized = recognize(phrase);
        if (recognized != null) {
            for (RecognitionListener listener : new ArrayList<>(mListeners)) {
                listener.onPartialResult(new Hypothesis(recognized));
            }
        }
        if (mListening && session == mSession) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hear(session);
                }
            });
        }
    }

    /**
     * What the listening search makes of the phrase: its keyphrase when the phrase is it, the
     * phrase in the grammar's spelling when every word of it is the grammar's, else null.
     */
    private String recognize(String phrase) {
        String keyphrase = mKeyphrases.get(mSearchName);
        if (keyphrase != null) {
            return normalize(phrase).equals(normalize(keyphrase)) ? keyphrase : null;
        }
        Map<String, String> words = mGrammars.get(mSearchName);
        if (words == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (String word : phrase.trim().split("\\s+")) {
            String known = words.get(word.toLowerCase(Locale.US));
            if (known == null) {
                return null;
            }
            result.append(result.length() == 0 ? "" : " ").append(known);
        }
        return result.toString();
    }

    private static String normalize(String phrase) {
        return phrase.trim().replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }

    /** The next phrase not yet heard, or null when there is none (silence). */
    private static String nextPhrase() {
        String path = System.getProperty(PHRASES_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (!path.equals(sHeardFile)) {
            sHeardFile = path;
            sHeard = 0;
        }
        List<String> phrases = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    phrases.add(line.trim());
                }
            }
        } catch (IOException e) {
            return null;
        }
        if (sHeard >= phrases.size()) {
            return null;
        }
        return phrases.get(sHeard++);
    }
}
