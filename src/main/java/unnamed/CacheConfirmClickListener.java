/*
 * Handles the positive button of CacheConfirmDialog by calling activity.startTask(). The dialog
 * and which-button arguments are ignored, so any button wired to this listener starts the task.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class CacheConfirmClickListener implements DialogInterface.OnClickListener {
    final CacheConfirmDialog parentDialog;
    final MainActivity activity;

    CacheConfirmClickListener(CacheConfirmDialog dialogCache, MainActivity activity1) {
        parentDialog = dialogCache;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startTask();
    }
}
