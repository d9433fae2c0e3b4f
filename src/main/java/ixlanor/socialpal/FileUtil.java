package ixlanor.socialpal;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies picked content (a content:// or file:// Uri) into a new file in the cache folder, so it
 * can be handed to code that needs a File (Compressor).
 */
public class FileUtil {

    private static final int BUFFER_SIZE = 8192;

    private FileUtil() {

    }

    public static File from(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // The copy gets a new name (time first), so a Uri of a file already in the cache folder is
        // never overwritten by its own copy.
        String name = String.valueOf(System.currentTimeMillis());
        String segment = uri.getLastPathSegment();
        if (segment != null && !segment.isEmpty()) {
            // A content Uri's last segment may hold a path of its own (e.g. "primary:DCIM/a.jpg").
            name = name + "_" + segment.substring(segment.lastIndexOf('/') + 1);
        }
        File file = new File(context.getCacheDir(), name);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
            out.close();
        }
        return file;
    }
}
