/*
 * Builds the rename dialog. It reads the current tab's single selected index and that entry's
 * current name, then prefills the edit field with the name and the caret at its end. On OK,
 * RenameClickListener passes the index and the edited text to activity.createFile. Cancel has a
 * null listener and only closes the dialog.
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

public class RenameFileDialog extends DialogFragment {

    /**
     * Coleta o nome do arquivo através de um dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity)getActivity();
        // Tab 0 selects tab0Fragment, and any other value selects tab1Fragment.
        BaseFileFragment base = MainActivity.currentTab == 0 ? (BaseFileFragment) activity.tab0Fragment : activity.tab1Fragment;
        int index = base.model.getSingleSelectedIndex();
        // getNameAt must return a non-null name, since its length is read below.
        String origName = base.model.getNameAt(index);

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View viewLayout = inflater.inflate(R.layout.dialog_get_file_name, null);

        EditText editText = (EditText)viewLayout.findViewById(R.id.dialog_file_name);
        editText.setHint(R.string.diag_edit_hint);
        editText.setText(origName);
        // Places the caret after the last character. For "photo.jpg", the length is 9, so the
        // selection is at 9 and typing appends.
        editText.setSelection(origName.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_edit)
                .setTitle(R.string.diag_edit_title)
                .setView(viewLayout)
                .setPositiveButton(R.string.diag_edit_ok, new RenameClickListener(this, activity, index, editText))
                .setNegativeButton(R.string.diag_gen_cancel, null);
        return builder.create();
    }
}
