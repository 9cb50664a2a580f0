package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class CompatUtil extends CompatBase {
    /**
     * Below API 16 only this activity is finished; from API 16 on, every activity below it in the
     * same affinity group is finished too.
     */
    public static void finishCompat(Activity activity) {
        if (Build.VERSION.SDK_INT < 16) {
            activity.finish();
        } else {
            ActivityHelperApi16.finishAffinity(activity);
        }
    }

    /**
     * From API 23 the system asks the user. Below it, only activities implementing
     * PermissionResultCallback get a result, posted to the main thread; other activities get no
     * callback.
     */
    public static void requestPermissionsCompat(Activity activity, String[] strArr, int i) {
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionHelperApi23.requestPermissions(activity, strArr, i);
        } else if (activity instanceof PermissionResultCallback) {
            // below API 23 the result is delivered on the main thread
            new Handler(Looper.getMainLooper()).post(new PermissionResultTask(strArr, activity, i));
        }
    }

    /**
     * Below API 23 this always returns false.
     */
    public static boolean hasPermissionCompat(Activity activity, String str) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        return PermissionHelperApi23.hasPermission(activity, str);
    }

    /**
     * From API 21 the whole task is finished.
     */
    public static void finishTaskCompat(Activity activity) {
        if (Build.VERSION.SDK_INT < 21) {
            activity.finish();
        } else {
            ActivityHelperApi21.finishTask(activity);
        }
    }
}
