package unnamed;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentController;

/**
 * The activity that ActivityHostAdapter bridges and RefreshHandler drives: pendingScan tells
 * whether a scan waits to be switched off, browser controls the hosted fragments.
 */
public abstract class BrowserHost extends FragmentActivity {
    boolean pendingScan;
    FragmentController browser;

    abstract void setScanning(boolean scanning);

    abstract void finishRefresh();
}
