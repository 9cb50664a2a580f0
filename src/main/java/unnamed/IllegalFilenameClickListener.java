/*
 * Positive-button handler for IllegalFilenameDialog. It reopens name entry by showing a new
 * RenameDialog under the tag "create_dir_text". Its fields are stored but not read.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class IllegalFilenameClickListener implements DialogInterface.OnClickListener {
    final IllegalFilenameDialog parentDialog;
    final MainActivity activity;

    IllegalFilenameClickListener(IllegalFilenameDialog dialogIllegalName, MainActivity activity1) {
        parentDialog = dialogIllegalName;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (new RenameDialog()).show(activity.getSupportFragmentManager(), "create_dir_text");
    }
}
