package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies the entry at activity.cacheIndex out of the fragment's model into a file under external
 * storage, then opens it with another app. The background result is true on failure.
 */
public class CacheFileTask extends AsyncTask<BaseFileFragment, Void, Boolean> {

    final MainActivity activity;
    RelativeLayout cachingView;
    boolean tooBig = false;

    private CacheFileTask(MainActivity activity) {
        this.activity = activity;
    }

    public CacheFileTask(MainActivity activity, MainActivityAccess access) {
        this(activity);
    }

    /**
     * Runs on the worker thread. Returns true when any step failed; tooBig separates a free-space
     * failure from the rest.
     */
    protected Boolean cacheFile(final BaseFileFragment... params) {
        File cacheDir = Environment.getExternalStorageDirectory();
        BufferedOutputStream fileByteStream;
        byte[] buffer;
        int length;
        long size;

        boolean error;

        // Generate the temporary file object
        cacheDir = new File(cacheDir, "nuofm");
        cacheDir.mkdirs();
        // The cache file is named after activity.cacheFileName, so a later cache with the same name
        // replaces it.
        activity.tempFile = new File(cacheDir, activity.cacheFileName);

        // Delete any existing file
        if (activity.tempFile.exists()) {
            activity.tempFile.delete();
        }

        try {
            // Opening the stream creates the file first, so the free-space check below has an
            // existing path to measure.
            OutputStream os = new FileOutputStream(activity.tempFile);
            fileByteStream = new BufferedOutputStream(os);
            error = false;
        } catch (FileNotFoundException e) {
            fileByteStream = null;
            // A failed open leaves tooBig false, so the user gets the unknown-error dialog.
            error = true;
        }

        // Check the file size against the free space
        size = params[0].model.getSizeAt(activity.cacheIndex);
        // Skipped when the open failed.
        if (!error && (size > activity.tempFile.getFreeSpace())) {
            tooBig = true;
            error = true;
            try {
                fileByteStream.close();
            } catch (IOException e) {
            }
        }

        if (!error) {
            // The copy buffer is sized by the model's getChunkSize() value.
            buffer = new byte[params[0].model.getChunkSize()];

            // Now, read the file from the model and write it to the cache file
            params[0].model.openFileAt(activity.cacheIndex);

            // Each pass subtracts the bytes just written. A zero-length read or a write failure
            // stops with an error. With 10,000 bytes and a full 4,096-byte buffer each time, the
            // chunks are 4,096, 4,096, then 1,808.
            while ((size != 0) && !error) {
                length = params[0].model.readChunk(buffer);
                if (length == 0) {
                    error = true;
                    continue;
                }

                try {
                    fileByteStream.write(buffer, 0, length);
                } catch (IOException e) {
                    error = true;
                }
                size = size - length;
            }

            // Close the file
            params[0].model.closeFile();

            // Only reached when the stream opened, so fileByteStream is non-null here. It is closed
            // even when the flush fails.
            try {
                fileByteStream.flush();
            } catch (IOException e) {
                error = true;
            }
            try {
                fileByteStream.close();
            } catch (IOException e) {
                error = true;
            }
        }

        return error;
    }

    /**
     * Runs on the UI thread with the value from cacheFile. False means the file is ready to open.
     */
    protected void onCacheResult(Boolean result) {
        if (!result) {
            // Open the resulting file with an external app
            Uri uri = Uri.fromFile(activity.tempFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // cacheMimeType is passed as the MIME type.
            intent.setDataAndType(uri, activity.cacheMimeType);
            // If an activity matches the intent by default, start it directly. Otherwise wrap the
            // intent in a chooser.
            if (activity.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                activity.startActivity(intent);
            } else {
                intent = Intent.createChooser(intent, activity
                        .getString(R.string.cab_open_chooser));
                activity.startActivity(intent);
            }
        } else {
            // Delete the temporary file
            if (activity.tempFile != null) {
                // On any failure the partial file is deleted and tempFile cleared.
                activity.tempFile.delete();
            }
            activity.tempFile = null;

            // Display an error message
            if (tooBig) {
                (new CacheTooBigDialog()).show(activity.getSupportFragmentManager(),
                        "file_caching_toobig_error");
            } else {
                (new CacheUnknownErrorDialog()).show(
                        activity.getSupportFragmentManager(), "file_caching_unknown_error");
            }
        }

        // Hide the caching view
        cachingView.setVisibility(View.GONE);
        // Cleared on both paths after being set in onPreExecute.
        activity.smpActive = false;
    }

    @Override
    protected Boolean doInBackground(BaseFileFragment... params) {
        return cacheFile(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCacheResult(result);
    }

    @Override
    protected void onPreExecute() {
        // The caching view lives in tab 0's fragment. onCacheResult hides the same instance.
        View view = ((BaseFileFragment) activity.tab0Fragment).view;
        cachingView = (RelativeLayout) view.findViewById(R.id.caching_view);
        cachingView.setVisibility(View.VISIBLE);
        activity.smpActive = true;
    }
}
