/*
 * Warns that the entered file name is invalid. The only button, through
 * InvalidFilenameClickListener, opens RenameDialog for another try. With no negative button, the
 * user who wants to stop must dismiss the dialog instead.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class InvalidFilenameDialog extends DialogFragment {

    /**
     * Alerta para nome de arquivo inválido
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires MainActivity as host, since the listener needs its FragmentManager.
        MainActivity activity = (MainActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_invalid_filename_title)
                .setMessage(R.string.diag_invalid_filename_msg)
                .setPositiveButton(R.string.diag_invalid_filename_ok,
                        new InvalidFilenameClickListener(this, activity));
        return builder.create();
    }
}
