/*
 * On the positive click, reads the field's current text and hands it unchanged to createDirectory,
 * empty input included; the dialog reference is held but not read here.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class CreateDirListener implements DialogInterface.OnClickListener {
    final CreateDirDialog dialog;
    final MainActivity activity;
    final EditText text;

    CreateDirListener(CreateDirDialog dialog, MainActivity activity, EditText text) {
        this.dialog = dialog;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.createDirectory(text.getText().toString());
    }
}
