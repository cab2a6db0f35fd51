// Stand-in for pocketsphinx (edu.cmu.pocketsphinx, not served; a speech recognizer): the text a
// search recognized.
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String mHypstr;

    public Hypothesis(String hypstr) {
        mHypstr = hypstr;
    }

    public String getHypstr() {
        return mHypstr;
    }
}
