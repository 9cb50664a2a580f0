/*
 * On the positive click, hands the edited text to activity.createDirectory, the same method
 * CreateDirListener calls; the dialog reference is held but not read.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class RenameListener implements DialogInterface.OnClickListener {
    final RenameDialog dialog;
    final MainActivity activity;
    final EditText text;

    RenameListener(RenameDialog dialog, MainActivity activity, EditText text) {
        this.dialog = dialog;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.createDirectory(text.getText().toString());
    }
}
