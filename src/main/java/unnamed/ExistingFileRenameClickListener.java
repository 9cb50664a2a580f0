/*
 * Positive-button handler that opens a fresh EditFileNameDialog under the tag "edit_text",
 * prefilled from MainActivity.pendingName. The click arguments and the stored dialog are not read.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class ExistingFileRenameClickListener implements DialogInterface.OnClickListener {
    final ExistingFileRenameDialog parentDialog;
    final MainActivity activity;

    ExistingFileRenameClickListener(ExistingFileRenameDialog dialogExisting, MainActivity activity1) {
        parentDialog = dialogExisting;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (new EditFileNameDialog()).show(activity.getSupportFragmentManager(), "edit_text");
    }
}
