/*
 * Runs the paste on the activity when the copy confirmation is accepted; the owner dialog and
 * button index are not consulted.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class CopyConfirmListener implements DialogInterface.OnClickListener {
    final CopyConfirmDialog owner;
    final MainActivity activity;

    CopyConfirmListener(CopyConfirmDialog owner, MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.pasteItems();
    }
}
