/*
 * Warns that a same-named file already exists at the destination. The only button goes through
 * ExistingFileClickListener to open RenameDialog so another name can be entered. With no negative
 * button, leaving without renaming means dismissing the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class ExistingFileDialog extends DialogFragment {

    /**
     * Alerta caso um arquivo de mesmo nome já exista no destino
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires MainActivity as host, since the listener needs its FragmentManager.
        MainActivity activity = (MainActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_existing_title)
                .setMessage(R.string.diag_existing_msg)
                .setPositiveButton(R.string.diag_existing_ok,
                        new ExistingFileClickListener(this, activity));
        return builder.create();
    }
}
