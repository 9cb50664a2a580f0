/*
 * Reads free space from the first passed fragment's model on a background thread, then shows it
 * with the total space on the activity. onPreExecute sets the memory text to a computing message,
 * shows the connect view and sets smpActive; onMemoryResult hides that view and clears smpActive.
 * The total always comes from tab0Fragment's model, read on the UI thread, whatever fragment was
 * passed to execute.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class MemoryUsageTask extends AsyncTask<BaseFileFragment, Void, Long> {

    final MainActivity activity;
    TextView memoryText;
    RelativeLayout connectView;

    private MemoryUsageTask(MainActivity activity) {
        this.activity = activity;
    }

    public MemoryUsageTask(MainActivity activity, MainActivityAccess access) {
        this(activity);
    }

    protected Long computeMemory(BaseFileFragment... params) {
        // The long is boxed here and unboxed with longValue in onMemoryResult.
        return params[0].model.getFreeSpace();
    }

    protected void onMemoryResult(Long result) {
        BaseFileFragment f0 = ((BaseFileFragment) activity.tab0Fragment);
        long total = f0.model.getTotalSpace();

        activity
                .showMemoryInfo(result.longValue(), total);
        connectView.setVisibility(View.GONE);
        activity.smpActive = false;
    }

    @Override
    protected Long doInBackground(BaseFileFragment... params) {
        return computeMemory(params);
    }

    @Override
    protected void onPostExecute(Long result) {
        onMemoryResult(result);
    }

    @Override
    protected void onPreExecute() {
        memoryText = (TextView) activity.findViewById(R.id.tab0_memory);
        memoryText.setText(activity.getString(R.string.tab_usb_computing));

        // The connect view is kept in a field so onMemoryResult can hide the same view later.
        connectView = (RelativeLayout)
                (((BaseFileFragment) activity.tab0Fragment).view).findViewById(R.id.connect_view);
        connectView.setVisibility(View.VISIBLE);
        activity.smpActive = true;
    }
}
