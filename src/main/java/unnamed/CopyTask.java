package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

/**
 * Copies entries from the params[0] fragment's model to the params[1] fragment's model, showing
 * the same progress in both panes. A partial wake lock and the tab locks are held from
 * onPreExecute until onCopyResult.
 */
public class CopyTask extends AsyncTask<BaseFileFragment, CopyProgress, FileOpResult> {
    final MainActivity activity;
    PowerManager.WakeLock wakeLock;
    RelativeLayout sourceProgressView;
    RelativeLayout destProgressView;
    BaseAdapter sourceAdapter;
    BaseAdapter destAdapter;
    ProgressBar sourceTotalBar;
    ProgressBar destTotalBar;
    ProgressBar sourceFileBar;
    ProgressBar destFileBar;
    TextView sourceTotalCount;
    TextView destTotalCount;
    TextView sourceCurrentName;
    TextView destCurrentName;
    TextView sourceCurrentCount;
    TextView destCurrentCount;
    FileManagerModel sourceModel;
    FileManagerModel destModel;
    String currentPath;
    boolean scanMedia;

    private CopyTask(MainActivity activity) {
        this.activity = activity;
    }

    public CopyTask(MainActivity activity, MainActivityAccess access) {
        this(activity);
    }

    protected FileOpResult copyFiles(final BaseFileFragment... params) {
        sourceModel = params[0].model;
        destModel = params[1].model;
        // A zero from the source means the destination's value is used. The chosen value goes to
        // setChunkSize on the model that did not supply it.
        int blockSize = sourceModel.getChunkSize();

        byte[] buffer;
        if (blockSize == 0) {
            blockSize = destModel.getChunkSize();
            sourceModel.setChunkSize(blockSize);
            // Media scanning runs only when the source supplied the block size. The memory refresh
            // in onCopyResult also keys off this flag.
            scanMedia = false;
        } else {
            destModel.setChunkSize(blockSize);
            scanMedia = true;
        }

        // blockSize must end up nonzero, because updateProgress divides byte counts by it.
        buffer = new byte[blockSize];

        // Configure the source model
        sourceModel.prepareTransfer();

        // Configure the destination model
        destModel.beginTransfer();

        CopyProgress progress = new CopyProgress(activity);
        int resultInt;
        long size;
        // The first publish shows zero files and bytes before any entry starts.
        progress.totalFiles = sourceModel.getFileCount();
        progress.completedFiles = 0;
        progress.currentName = "";
        progress.totalBytes = 0;
        progress.copiedBytes = 0;
        progress.blockSize = blockSize;

        publishProgress(progress);

        FileOpResult result;
        // Each pass handles one source entry. The early returns below skip the cleanup after the
        // loop; onCopyResult's error branches then perform it.
        while (sourceModel.nextTransferItem()) {
            // Step the destination out of the folders the source has left
            resultInt = sourceModel.takeCompletedFolderCount();
            while (resultInt != 0) {
                destModel.leaveTargetFolder();
                resultInt--;
            }

            // Get the name and size of the next source entry
            currentPath = sourceModel.getCurrentItemName();
            size = sourceModel.getCurrentItemSize();
            // Folders are not copied byte by byte. Only createTargetFolder runs on the destination,
            // plus enterTargetFolder when the source entered a nonempty folder. Any result other
            // than NO_ERROR aborts the whole copy.
            if (sourceModel.isCurrentItemDirectory()) {
                result = destModel.createTargetFolder(currentPath);
                if (result != FileOpResult.NO_ERROR) {
                    return result;
                } else {
                    if (sourceModel.consumeFolderEntered()) {
                        destModel.enterTargetFolder();
                    }
                }

                // Update progress
                resultInt = sourceModel.getFileCount();
                // The total can change during the copy, so progress is republished only when it
                // does.
                if (resultInt != progress.totalFiles) {
                    progress.totalFiles = resultInt;
                    publishProgress(progress);
                }
            } else {
                progress.currentName = currentPath;
                progress.totalBytes = size;
                // Per-file counters are reset before the entry is created, so the file bar starts
                // empty.
                progress.copiedBytes = 0;

                publishProgress(progress);

                // Add the entry
                result = destModel.createTargetFile(currentPath, size);
                // The copy aborts before any data is written if the destination rejects the entry.
                if (result != FileOpResult.NO_ERROR) {
                    return result;
                }

                // Now, read the file from the source and write it to the destination
                while (size != 0) {
                    resultInt = sourceModel.readChunk(buffer);
                    // A zero-length read or a short write ends the copy with UNKNOWN_ERROR, and
                    // currentPath still names this entry.
                    if (resultInt == 0) {
                        return FileOpResult.UNKNOWN_ERROR;
                    }

                    int written = destModel.writeChunk(buffer, resultInt);
                    if (written != resultInt) {
                        return FileOpResult.UNKNOWN_ERROR;
                    }

                    // With 10,000 bytes and a 4,096-byte buffer, copiedBytes goes 4,096, 8,192,
                    // 10,000, with a publish after each.
                    progress.copiedBytes += written;
                    publishProgress(progress);

                    size = size - written;
                }

                // Close the streams of this file
                sourceModel.closeStreams();
                destModel.closeStreams();

                // Update the media scanner
                if (scanMedia) {
                    // One scan broadcast is sent per copied file, for the file the destination
                    // just wrote.
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .fromFile(destModel.getNewFile()));
                    activity.sendBroadcast(intent);
                }

                // Update the progress
                progress.completedFiles++;
                // Only byte-copied entries advance completedFiles; folders do not.
                publishProgress(progress);

            }
        }

        // Step the destination out of the folders the source has left
        resultInt = sourceModel.takeCompletedFolderCount();
        while (resultInt != 0) {
            destModel.leaveTargetFolder();
            resultInt--;
        }

        // Clear the source's transfer state
        sourceModel.clearTransfer();

        // End the destination's transfer
        destModel.endTransfer();

        // Cancel the distribution mode
        sourceModel.setMode(ActionMode.NORMAL);
        // Both models return to NORMAL here, and every error branch of onCopyResult does the same.
        destModel.setMode(ActionMode.NORMAL);

        return FileOpResult.NO_ERROR;
    }

    /**
     * Runs on the UI thread. NO_ERROR skips the leaveTargetFolder steps and mode reset because
     * copyFiles already did them. Every branch releases the wake lock.
     */
    protected void onCopyResult(FileOpResult result) {
        switch (result) {
            case NO_ERROR: {
                sourceModel.refresh();
                sourceAdapter.notifyDataSetChanged();
                destModel.refresh();
                destAdapter.notifyDataSetChanged();
                sourceProgressView.setVisibility(View.GONE);
                destProgressView.setVisibility(View.GONE);
                wakeLock.release();
                break;
            }
            // Name, memory and size errors show the copy error dialog naming the entry that
            // failed.
            case EXISTING_FILENAME:
            case INVALID_FILENAME:
            case ILLEGAL_FILENAME:
            case NOT_ENOUGH_MEMORY:
            case TOO_BIG: {
                // Step the destination out of the folders the source has left
                int resultInt = sourceModel.takeCompletedFolderCount();
                while (resultInt != 0) {
                    destModel.leaveTargetFolder();
                    resultInt--;
                }

                // Clear the source's transfer state
                sourceModel.clearTransfer();

                // End the destination's transfer
                destModel.endTransfer();

                // Cancel the distribution mode
                sourceModel.setMode(ActionMode.NORMAL);
                destModel.setMode(ActionMode.NORMAL);
                sourceModel.refresh();
                sourceAdapter.notifyDataSetChanged();
                destModel.refresh();
                destAdapter.notifyDataSetChanged();
                sourceProgressView.setVisibility(View.GONE);
                destProgressView.setVisibility(View.GONE);
                wakeLock.release();

                // The enum name fills the directory slot and currentPath the name slot. Both
                // fields are static, so they must be set before show().
                MainActivity.copyError = result.toString();
                MainActivity.pendingName = currentPath;
                (new CopyErrorDialog()).show(
                        activity.getSupportFragmentManager(), "copy_error");
                break;
            }

            // Any other result, including UNKNOWN_ERROR from a failed read or short write, gets
            // the generic dialog.
            default: {
                // Step the destination out of the folders the source has left
                int resultInt = sourceModel.takeCompletedFolderCount();
                while (resultInt != 0) {
                    destModel.leaveTargetFolder();
                    resultInt--;
                }

                // Clear the source's transfer state
                sourceModel.clearTransfer();

                // End the destination's transfer
                destModel.endTransfer();

                // Cancel the distribution mode
                sourceModel.setMode(ActionMode.NORMAL);
                destModel.setMode(ActionMode.NORMAL);
                sourceModel.refresh();
                sourceAdapter.notifyDataSetChanged();
                destModel.refresh();
                destAdapter.notifyDataSetChanged();
                sourceProgressView.setVisibility(View.GONE);
                destProgressView.setVisibility(View.GONE);
                wakeLock.release();

                (new UnknownErrorDialog()).show(activity.getSupportFragmentManager(),
                        "unknown_error");
            }
        }

        // Update memory information accordingly
        if (scanMedia) {
            // When media scanning ran, the source goes to showMemoryInfo and the destination to
            // showMemory. Otherwise the roles swap.
            activity
                    .showMemoryInfo(sourceModel.getFreeSpace(),
                            sourceModel.getTotalSpace());
            activity.showMemory(destModel.getFreeSpace(), destModel.getTotalSpace());
        } else {
            activity
                    .showMemoryInfo(destModel.getFreeSpace(), destModel.getTotalSpace());
            activity.showMemory(sourceModel.getFreeSpace(), sourceModel.getTotalSpace());
        }
        // Undoes the locks and flag set in onPreExecute, whatever the result.
        activity.tabLocked[0] = false;
        activity.tabLocked[1] = false;
        activity.smpActive = false;
    }

    /**
     * Both panes get identical values from one shared progress object. AsyncTask delivers updates
     * later, so they may show newer counts than those at publish time.
     */
    protected void updateProgress(CopyProgress... params) {
        CopyProgress progress = params[0];

        // Update total progress on the source
        sourceTotalBar.setMax(progress.totalFiles);
        sourceTotalBar.setProgress(progress.completedFiles);

        sourceTotalCount.setText(progress.completedFiles + "/" + progress.totalFiles);

        // Update file progress on the source
        sourceFileBar.setMax((int) (progress.totalBytes / progress.blockSize));
        // The max and this value are in blocks so long byte counts fit the int ProgressBar. For
        // example, 5,000,000,000 bytes / 4,096 = 1,220,703. A file smaller than one block gives a
        // max of 0.
        sourceFileBar.setProgress((int) (progress.copiedBytes / progress.blockSize));
        sourceCurrentName.setText(progress.currentName);
        sourceCurrentCount.setText(activity.formatSize(progress.copiedBytes) + "/" + activity.formatSize(progress.totalBytes));

        // Update total progress on the destination
        destTotalBar.setMax(progress.totalFiles);
        destTotalBar.setProgress(progress.completedFiles);
        destTotalCount.setText(progress.completedFiles + "/" + progress.totalFiles);

        // Update file progress on the destination
        destFileBar.setMax((int) (progress.totalBytes / progress.blockSize));
        destFileBar.setProgress((int) (progress.copiedBytes / progress.blockSize));
        destCurrentName.setText(progress.currentName);
        destCurrentCount.setText(activity.formatSize(progress.copiedBytes) + "/" + activity.formatSize(progress.totalBytes));
    }

    @Override
    protected FileOpResult doInBackground(BaseFileFragment... params) {
        return copyFiles(params);
    }

    @Override
    protected void onPostExecute(FileOpResult result) {
        onCopyResult(result);
    }

    @Override
    protected void onPreExecute() {
        int resultInt;

        // Work out which fragment we can use as the source and which we can use as the destination
        BaseFileFragment source, dest;
        // The source is the selected tab; the destination comes from the static currentTab.
        if (activity.selectedTab == 0) {
            source = (BaseFileFragment) activity.tab0Fragment;
        } else {
            source = activity.tab1Fragment;
        }
        if (MainActivity.currentTab == 0) {
            dest = (BaseFileFragment) activity.tab0Fragment;
        } else {
            dest = activity.tab1Fragment;
        }

        // Keep the device awake during the copy
        PowerManager pm = (PowerManager) activity
                .getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is released in
        // onCopyResult.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "nuofmWakeLock");
        wakeLock.acquire();

        // Lock the pager
        activity.tabLocked[0] = true;
        // Both tabs stay locked so the panes cannot change mid-copy. onCopyResult unlocks them.
        activity.tabLocked[1] = true;
        // Get the progress bars and update them accordingly
        sourceProgressView = (RelativeLayout) source.view
                .findViewById(R.id.progress_view);
        ((TextView) sourceProgressView.findViewById(R.id.progress_text))
                .setText(R.string.progress_copy);

        sourceAdapter = (BaseAdapter) source.getListAdapter();

        TextView sourceTotalText = (TextView) sourceProgressView
                .findViewById(R.id.progress_total_text);
        TextView sourceCurrentText = (TextView) sourceProgressView
                .findViewById(R.id.progress_current_text);
        sourceTotalBar = (ProgressBar) sourceProgressView
                .findViewById(R.id.progress_total);
        sourceFileBar = (ProgressBar) sourceProgressView
                .findViewById(R.id.progress_file);
        sourceTotalCount = (TextView) sourceProgressView
                .findViewById(R.id.progress_total_count);
        sourceCurrentName = (TextView) sourceProgressView
                .findViewById(R.id.progress_current_name);
        sourceCurrentCount = (TextView) sourceProgressView
                .findViewById(R.id.progress_current_count);
        destProgressView = (RelativeLayout) dest.view
                .findViewById(R.id.progress_view);
        ((TextView) destProgressView.findViewById(R.id.progress_text))
                .setText(R.string.progress_copy);

        destAdapter = (BaseAdapter) dest.getListAdapter();

        TextView destTotalText = (TextView) destProgressView
                .findViewById(R.id.progress_total_text);
        TextView destCurrentText = (TextView) destProgressView
                .findViewById(R.id.progress_current_text);
        destTotalBar = (ProgressBar) destProgressView
                .findViewById(R.id.progress_total);
        destFileBar = (ProgressBar) destProgressView
                .findViewById(R.id.progress_file);
        destTotalCount = (TextView) destProgressView
                .findViewById(R.id.progress_total_count);
        destCurrentName = (TextView) destProgressView
                .findViewById(R.id.progress_current_name);
        destCurrentCount = (TextView) destProgressView
                .findViewById(R.id.progress_current_count);

        // The bars show 0 of 100 until the first publish sets the real maxima.
        sourceTotalBar.setIndeterminate(false);
        sourceTotalBar.setMax(100);
        sourceTotalBar.setProgress(0);
        sourceTotalCount.setText("");
        sourceFileBar.setMax(100);
        sourceFileBar.setProgress(0);
        sourceCurrentName.setText("");
        sourceCurrentCount.setText("");
        destTotalBar.setIndeterminate(false);
        destTotalBar.setMax(100);
        destTotalBar.setProgress(0);
        destTotalCount.setText("");
        destFileBar.setMax(100);
        destFileBar.setProgress(0);
        destCurrentName.setText("");
        destCurrentCount.setText("");
        resultInt = View.VISIBLE;

        sourceProgressView.setVisibility(resultInt);
        destProgressView.setVisibility(resultInt);
        sourceTotalText.setVisibility(resultInt);
        sourceCurrentText.setVisibility(resultInt);
        sourceFileBar.setVisibility(resultInt);
        sourceTotalCount.setVisibility(resultInt);
        sourceCurrentName.setVisibility(resultInt);
        sourceCurrentCount.setVisibility(resultInt);
        destTotalText.setVisibility(resultInt);
        destCurrentText.setVisibility(resultInt);
        destFileBar.setVisibility(resultInt);
        destTotalCount.setVisibility(resultInt);
        destCurrentName.setVisibility(resultInt);
        destCurrentCount.setVisibility(resultInt);

        // End the action mode; in PASTE mode the models keep their copy marks through it
        activity.actionMode.finish();
        // Set last, after the action mode ends.
        activity.smpActive = true;
    }

    @Override
    protected void onProgressUpdate(CopyProgress... values) {
        updateProgress(values);
    }
}
