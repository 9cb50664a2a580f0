/*
 * Builds a name-entry dialog prefilled with MainActivity.pendingName. OK passes the typed text and
 * the current tab's single selected index to activity.createFile through
 * EditFileNameClickListener. Cancel has no listener and just closes the dialog. The Existing,
 * Illegal and Invalid edit click listeners reopen this dialog after a rejected name.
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

public class EditFileNameDialog extends DialogFragment {

    /**
     * Coleta o nome do arquivo através de um dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity)getActivity();
        // Tab 0 takes tab0Fragment, cast to BaseFileFragment. Any other tab value takes
        // tab1Fragment.
        BaseFileFragment base = MainActivity.currentTab == 0 ? (BaseFileFragment) activity.tab0Fragment : activity.tab1Fragment;
        // The index is read once, here, and frozen into the listener.
        int index = base.model.getSingleSelectedIndex();

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container via setView.
        View viewLayout = inflater.inflate(R.layout.dialog_get_file_name, null);

        EditText editText = (EditText)viewLayout.findViewById(R.id.dialog_file_name);
        editText.setHint(R.string.diag_edit_hint);
        editText.setText(MainActivity.pendingName);
        // Puts the cursor after the last character. For a pendingName of "report.txt", the length
        // is 10, so the caret lands at 10. pendingName must be non-null here, or length() throws.
        editText.setSelection(MainActivity.pendingName.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_edit)
                .setTitle(R.string.diag_edit_title)
                .setView(viewLayout)
                .setPositiveButton(R.string.diag_edit_ok, new EditFileNameClickListener(this, activity, index, editText))
                .setNegativeButton(R.string.diag_gen_cancel, null);
        return builder.create();
    }
}
