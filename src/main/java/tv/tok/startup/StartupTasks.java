package tv.tok.startup;

import android.content.Context;

import tv.tok.TokTvConfig;

/**
 * Work done once at every SDK start, after the temp directory was emptied.
 */
public class StartupTasks {

    public static void init(Context context) {
        // downloads land in the temp directory: it exists again from here on
        TokTvConfig.getTempDir(context, true);
    }
}
