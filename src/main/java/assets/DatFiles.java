/*
 * Every call reruns the full asset copy, so asking for the directory rewrites the shipped geo
 * files before the path comes back.
 */
package assets;

import android.content.Context;

import java.io.IOException;

/** The directory of the geo data files. */
public final class DatFiles {
    private DatFiles() {
    }

    /** The directory that ConfigAssets.copyAssets fills, with the files in place. */
    public static String directory(Context context) throws IOException {
        return ConfigAssets.copyAssets(context);
    }
}
