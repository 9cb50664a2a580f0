/*
 * Asks for a folder name in a text field inflated from dialog_get_file_name and, on the positive
 * button, passes the entered text to the activity's createDirectory through CreateDirListener.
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

public class CreateDirDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();
        LayoutInflater factory = getActivity().getLayoutInflater();
        // A null parent is used because the AlertDialog supplies the container through setView.
        View fileView = factory.inflate(R.layout.dialog_get_file_name, null);
        // The field itself goes to the listener, so the text is read at click time rather than
        // when the dialog is built.
        EditText editText = (EditText) fileView
                .findViewById(R.id.dialog_file_name);
        editText.setHint(R.string.diag_create_dir_hint);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(R.drawable.ic_add_dir)
                .setTitle(R.string.diag_create_dir_title).setView(fileView)
                .setPositiveButton(R.string.diag_create_dir_ok, new CreateDirListener(this, activity, editText))
                .setNegativeButton(R.string.diag_gen_cancel, null);

        return builder.create();
    }
}
