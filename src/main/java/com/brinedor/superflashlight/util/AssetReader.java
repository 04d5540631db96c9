/*
 * Reads one file from the app's assets into a String.
 */
package com.brinedor.superflashlight.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

    /**
     * Reads the whole asset as UTF-8 text. A missing asset throws IOException.
     */
    public static String readAsset(Context context, String fileName) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int l;
            // Copies the stream in 4096-byte chunks until read returns -1, and decodes only at the
            // end, so a multi-byte character split across two chunks stays intact.
            while ((l = in.read(buffer)) != -1) {
                out.write(buffer, 0, l);
            }
            return out.toString("UTF-8");
        } finally {
            // Closing in finally releases the stream even when a read throws.
            in.close();
        }
    }
}
