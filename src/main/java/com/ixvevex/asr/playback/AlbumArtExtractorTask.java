package com.ixvevex.asr.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Reads the picture embedded in an audio file off the main thread. The listener hears
 * onAlbumArtFinish with the picture, or onError when the file has none or cannot be read.
 */
public class AlbumArtExtractorTask extends AsyncTask<Void, Void, Bitmap> {
    public interface Listener {
        void onAlbumArtFinish(Bitmap albumArt);

        void onError();
    }

    private final Context context;
    private final Uri uri;
    private final Listener listener;

    public AlbumArtExtractorTask(Context context, Uri uri, Listener listener) {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            listener.onAlbumArtFinish(bitmap);
        } else {
            listener.onError();
        }
    }
}
