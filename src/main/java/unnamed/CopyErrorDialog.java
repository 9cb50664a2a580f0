/*
 * Shows a copy failure alert whose message joins three string resources with the static
 * MainActivity.copyError and MainActivity.pendingName.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class CopyErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both statics are read when the dialog is created, so they must be set before show();
        // CopyTask stores the FileOpResult name and current path first.
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_copy_error_title)
                .setMessage(getString(R.string.diag_copy_error_msg_1) + MainActivity.copyError
                        + getString(R.string.diag_copy_error_msg_2) + MainActivity.pendingName
                        + getString(R.string.diag_copy_error_msg_3))
                .setPositiveButton(R.string.diag_copy_error_ok, null);

        return builder.create();
    }
}
