/*
 * Positive-button handler for InvalidFilenameEditDialog. It shows a new EditFileNameDialog under
 * the tag "edit_text", prefilled from MainActivity.pendingName. The stored fields are not read.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class InvalidFilenameEditClickListener implements DialogInterface.OnClickListener {
    final InvalidFilenameEditDialog parentDialog;
    final MainActivity activity;

    InvalidFilenameEditClickListener(InvalidFilenameEditDialog dialogInvalidName, MainActivity activity1) {
        parentDialog = dialogInvalidName;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (new EditFileNameDialog()).show(activity.getSupportFragmentManager(), "edit_text");
    }
}
