/*
 * Builds the delete confirmation alert, whose positive button calls the activity's deleteItems
 * through DeleteListener and whose negative button only dismisses.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class DeleteConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires this dialog to be shown from a MainActivity; any other host makes it
        // throw.
        final MainActivity activity = (MainActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(R.drawable.ic_warning).setTitle(R.string.diag_delete_title)
                .setMessage(R.string.diag_delete_msg)
                .setPositiveButton(R.string.diag_delete_ok, new DeleteListener(this, activity))
                .setNegativeButton(R.string.diag_gen_cancel, null);

        return builder.create();
    }
}
