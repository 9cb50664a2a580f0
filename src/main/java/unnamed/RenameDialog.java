/*
 * Prompts for a new name in the dialog_get_file_name field, prefilled with
 * MainActivity.pendingName and reusing the create-folder hint, title and icon, then hands the
 * edited text to RenameListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class RenameDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();
        LayoutInflater factory = getActivity().getLayoutInflater();
        View fileView = factory.inflate(R.layout.dialog_get_file_name, null);
        EditText editText = (EditText) fileView
                .findViewById(R.id.dialog_file_name);
        editText.setHint(R.string.diag_create_dir_hint);
        // pendingName must be set and non-null before the dialog is created, since its length() is
        // read on the next line.
        editText.setText(MainActivity.pendingName);
        // Placing the selection at the name's length puts the cursor after the prefilled text; for
        // "photo.jpg" that is position 9.
        editText.setSelection(MainActivity.pendingName.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(R.drawable.ic_add_dir)
                .setTitle(R.string.diag_create_dir_title).setView(fileView)
                .setPositiveButton(R.string.diag_create_dir_ok, new RenameListener(this, activity, editText))
                .setNegativeButton(R.string.diag_gen_cancel, null);

        return builder.create();
    }
}
