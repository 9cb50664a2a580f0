/*
 * Handles the negative button of WritePermissionDialog by telling the hosting MainActivity to show
 * its no-write-permission state; the dialog must be attached to a MainActivity.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class PermissionDeniedListener implements DialogInterface.OnClickListener {
    final WritePermissionDialog dialog;

    PermissionDeniedListener(WritePermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = (MainActivity)dialog.getActivity();
        activity.showNoWritePermission();
    }
}
