/*
 * Positive-button handler for IllegalFilenameEditDialog. It shows a new EditFileNameDialog under
 * the tag "edit_text", which is prefilled from MainActivity.pendingName. Its fields are stored but
 * not read.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class IllegalFilenameEditClickListener implements DialogInterface.OnClickListener {
    final IllegalFilenameEditDialog parentDialog;
    final MainActivity activity;

    IllegalFilenameEditClickListener(IllegalFilenameEditDialog dialogIllegalName, MainActivity activity1) {
        parentDialog = dialogIllegalName;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (new EditFileNameDialog()).show(activity.getSupportFragmentManager(), "edit_text");
    }
}
