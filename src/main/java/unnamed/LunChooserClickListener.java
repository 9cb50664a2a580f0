package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class LunChooserClickListener implements DialogInterface.OnClickListener {
    final LunChooserDialog parentDialog;
    final MainActivity activity;

    LunChooserClickListener(LunChooserDialog dialogLunChooser, MainActivity activity1) {
        parentDialog = dialogLunChooser;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the zero-based position of the tapped entry in MainActivity.labels.
        activity.mountVolume(which);
    }
}
