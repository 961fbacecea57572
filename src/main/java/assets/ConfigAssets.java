/*
 * Copies each bundled geo file from the APK's assets over any existing copy in the files
 * directory, then returns that directory's absolute path.
 */
package assets;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies the geo data that the app ships into its files directory, the core's data directory. */
public final class ConfigAssets {
    private static final String[] GEO_FILES = {"geoip.dat", "geosite.dat"};

    private ConfigAssets() {
    }

    /** Returns the directory's path; a file that the app doesn't ship is skipped. */
    public static String copyAssets(Context context) throws IOException {
        File dir = context.getFilesDir();
        for (String name : GEO_FILES) {
            // AssetManager.open throws FileNotFoundException for a missing asset, and the catch
            // turns that into a skip; other IOExceptions still propagate.
            try (InputStream in = context.getAssets().open(name)) {
                // REPLACE_EXISTING lets repeat calls overwrite; without it, a second copy would
                // throw FileAlreadyExistsException.
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (FileNotFoundException e) {
                // not shipped
            }
        }
        return dir.getAbsolutePath();
    }
}
