/*
 * Positive-button handler for InvalidFilenameDialog. It shows a new RenameDialog under the tag
 * "create_dir_text" so a name can be entered again. The stored fields are not read.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class InvalidFilenameClickListener implements DialogInterface.OnClickListener {
    final InvalidFilenameDialog parentDialog;
    final MainActivity activity;

    InvalidFilenameClickListener(InvalidFilenameDialog dialogInvalidName, MainActivity activity1) {
        parentDialog = dialogInvalidName;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (new RenameDialog()).show(activity.getSupportFragmentManager(), "create_dir_text");
    }
}
