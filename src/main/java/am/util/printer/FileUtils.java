/*
 * Returns the app's external files directory for the given name, or internal storage when that is
 * unavailable.
 */
package am.util.printer;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static File getExternalFilesDir(Context context, String dir){
        File destDir = context.getExternalFilesDir(dir);
        if(destDir == null)
            destDir = context.getFilesDir();
        return destDir;
    }
}
