package unnamed;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class CompatUtil extends ContextCompat {
    /**
     * Below API 16 only this activity is finished; from API 16 on, every activity below it in the
     * same affinity group is finished too.
     */
    public static void finishCompat(Activity activity) {
        if (Build.VERSION.SDK_INT < 16) {
            activity.finish();
        } else {
            ActivityCompat.finishAffinity(activity);
        }
    }

    /**
     * From API 23 the system asks the user. Below it, only activities implementing
     * OnRequestPermissionsResultCallback get a result, posted to the main thread; other activities
     * get no callback.
     */
    public static void requestPermissionsCompat(Activity activity, String[] strArr, int i) {
        ActivityCompat.requestPermissions(activity, strArr, i);
    }

    /**
     * Below API 23 this always returns false.
     */
    public static boolean hasPermissionCompat(Activity activity, String str) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, str);
    }

    /**
     * From API 21 the activity finishes once its exit transition has run.
     */
    public static void finishTaskCompat(Activity activity) {
        if (Build.VERSION.SDK_INT < 21) {
            activity.finish();
        } else {
            ActivityCompat.finishAfterTransition(activity);
        }
    }
}
