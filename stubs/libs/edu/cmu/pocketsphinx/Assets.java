// Stand-in for pocketsphinx (edu.cmu.pocketsphinx, not served; a speech recognizer): copies the
// app's recognizer assets (the asset folder "sync": models/dict, models/grammar, ...) out of the
// APK into the app's external files folder, where the recognizer reads them as files.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {

    private static final String SYNC_DIR = "sync";

    private final AssetManager mAssetManager;
    private final File mExternalDir;

    public Assets(Context context) throws IOException {
        File appDir = context.getExternalFilesDir(null);
        if (appDir == null) {
            appDir = context.getFilesDir();
        }
        mExternalDir = new File(appDir, SYNC_DIR);
        mAssetManager = context.getAssets();
    }

    /** Copies the assets and returns the folder that holds them. */
    public File syncAssets() throws IOException {
        String[] children = mAssetManager.list(SYNC_DIR);
        if (children == null || children.length == 0) {
            throw new IOException("No assets in \"" + SYNC_DIR + "\"");
        }
        copy(SYNC_DIR, mExternalDir);
        return mExternalDir;
    }

    private void copy(String assetPath, File target) throws IOException {
        String[] children = mAssetManager.list(assetPath);
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            for (String child : children) {
                copy(assetPath + "/" + child, new File(target, child));
            }
            return;
        }
        // a listing may name files deeper down ("models/dict/words.dic"): make their folders
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (InputStream in = mAssetManager.open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
