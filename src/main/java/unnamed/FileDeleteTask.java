/*
 * Deletes the selected entries of a fragment's model on a worker thread while the UI shows a busy
 * state. onPreExecute runs first on the UI thread: it takes a partial wake lock, locks the current
 * tab, shows an indeterminate progress view and ends the action mode. doInBackground deletes
 * through the fragment passed to execute. onPostExecute refreshes that fragment and undoes the
 * earlier steps. The first execute argument must be a BaseFileFragment.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class FileDeleteTask extends AsyncTask {

    final MainActivity activity;
    /**
     * Acquired in onPreExecute and released in finishDelete, keeping the CPU running during the
     * deletion.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Captured in onPreExecute. finishDelete uses it instead of MainActivity.currentTab, so the
     * same tab is unlocked and the matching memory display updated even if tabs are switched
     * meanwhile.
     */
    int storageIndex;
    RelativeLayout progressView;

    private FileDeleteTask(MainActivity activity){
        this.activity = activity;
    }

    /**
     * The MainActivityAccess argument is not stored; only the activity is kept.
     */
    public FileDeleteTask(MainActivity activity, MainActivityAccess marker) {
        this(activity);
    }

    /**
     * Faz a deleção dos arquivos
     */
    protected BaseFileFragment deleteFiles(BaseFileFragment... params) {
        // Only params[0] is used, and deletion gets the application context.
        params[0].model.deleteSelected(activity.getApplicationContext());
        return params[0];
    }

    /**
     * No final da deleção atualiza a UI
     */
    protected void finishDelete(BaseFileFragment result) {
        // The model is reloaded before the adapter is notified, so the list redraws from the
        // post-delete contents.
        result.model.refresh();
        result.model.setMode(ActionMode.NORMAL);
        ((BaseAdapter) result.getListAdapter()).notifyDataSetChanged();
        progressView.setVisibility(View.GONE);
        // Tab 0 reports space with showMemoryInfo, and any other tab with showMemory.
        if (storageIndex == 0) {
            activity.showMemoryInfo(result.model.getFreeSpace(), result.model.getTotalSpace());
        } else {
            activity.showMemory(result.model.getFreeSpace(), result.model.getTotalSpace());
        }
        activity.tabLocked[storageIndex] = false;
        wakeLock.release();
        activity.smpActive = false;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // A non-BaseFileFragment argument throws ClassCastException here on the worker thread.
        return deleteFiles((BaseFileFragment) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishDelete((BaseFileFragment) result);
    }

    @Override
    protected void onPreExecute() {
        // The progress view comes from the current tab's fragment, not from the execute argument.
        BaseFileFragment base = MainActivity.currentTab == 0 ? (BaseFileFragment) activity.tab0Fragment : activity.tab1Fragment;

        PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nuofmWakeLock");
        this.wakeLock.acquire();

        storageIndex = MainActivity.currentTab;
        activity.tabLocked[storageIndex] = true;
        progressView = (RelativeLayout)base.view.findViewById(R.id.progress_view);

        TextView progressText = (TextView)progressView.findViewById(R.id.progress_text);
        TextView totalText = (TextView)progressView.findViewById(R.id.progress_total_text);
        TextView fileText = (TextView)progressView.findViewById(R.id.progress_current_text);
        ProgressBar totalProgress = (ProgressBar)progressView.findViewById(R.id.progress_total);
        ProgressBar fileProgress = (ProgressBar)progressView.findViewById(R.id.progress_file);
        TextView totalCount = (TextView)progressView.findViewById(R.id.progress_total_count);
        TextView currentName = (TextView)progressView.findViewById(R.id.progress_current_name);
        TextView currentCount = (TextView)progressView.findViewById(R.id.progress_current_count);

        progressView.setVisibility(View.VISIBLE);
        if (MainActivity.currentTab == 0) {
            progressText.setText(R.string.progress_usb_delete);
        } else {
            progressText.setText(R.string.progress_delete);
        }
        // No per-file progress is reported, so the total bar spins and the count, name and
        // per-file widgets are hidden.
        totalProgress.setIndeterminate(true);
        totalText.setVisibility(View.GONE);
        fileText.setVisibility(View.GONE);
        fileProgress.setVisibility(View.GONE);
        totalCount.setVisibility(View.GONE);
        currentName.setVisibility(View.GONE);
        currentCount.setVisibility(View.GONE);

        activity.actionMode.finish();
        activity.smpActive = true;
    }

}
