package com.ixvevex.asr.storage;

import android.content.Context;

import com.ixvevex.asr.debug.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a file handed to the app into a file of its own. */
public class FileCopier {

    /** False when the source can't be read or the copy fails; a partly written destination is deleted. */
    public static boolean copy(Context context, MediaFile source, File destination) {
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(source.getUri());
        } catch (IOException | RuntimeException e) {
            Logger.logException(e);
            return false;
        }
        if (in == null) {
            return false;
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Logger.logException(e);
            destination.delete();
            return false;
        }
    }
}
