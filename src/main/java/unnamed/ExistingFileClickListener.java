/*
 * Positive-button handler that opens a new RenameDialog through the activity's support
 * FragmentManager under the tag "create_dir_text". The stored dialog and the click arguments are
 * not read.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class ExistingFileClickListener implements DialogInterface.OnClickListener {
    final ExistingFileDialog parentDialog;
    final MainActivity activity;

    ExistingFileClickListener(ExistingFileDialog dialogExisting, MainActivity activity1) {
        parentDialog = dialogExisting;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (new RenameDialog()).show(activity.getSupportFragmentManager(), "create_dir_text");
    }
}
