/*
 * Shows the same existing-file warning text as ExistingFileDialog. Its button leads instead, via
 * ExistingFileRenameClickListener, to EditFileNameDialog, which is prefilled with the pending name
 * rather than opening RenameDialog. There is no cancel button.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class ExistingFileRenameDialog extends DialogFragment {

    /**
     * Alerta caso um arquivo de mesmo nome já exista no destino
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires a MainActivity host, whose FragmentManager the listener uses.
        MainActivity activity = (MainActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_existing_title)
                .setMessage(R.string.diag_existing_msg)
                .setPositiveButton(R.string.diag_existing_ok,
                        new ExistingFileRenameClickListener(this, activity));
        return builder.create();
    }
}
