/*
 * Runs the deletion on the activity when the delete confirmation is accepted; the owner dialog and
 * button index are not consulted.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class DeleteListener implements DialogInterface.OnClickListener {
    final DeleteConfirmDialog owner;
    final MainActivity activity;

    DeleteListener(DeleteConfirmDialog owner, MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.deleteItems();
    }
}
