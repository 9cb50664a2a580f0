/*
 * Handles a pick in the LunChooserDialog list. The clicked position is passed to
 * activity.mountVolume. A new UsbConnectTask is then built, not executed, only to run its
 * onScanFinished(true) step directly on the UI thread.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.RelativeLayout;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

class LunChooserClickListener implements DialogInterface.OnClickListener {
    final LunChooserDialog parentDialog;
    final MainActivity activity;

    LunChooserClickListener(LunChooserDialog dialogLunChooser, MainActivity activity1) {
        parentDialog = dialogLunChooser;
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the position in MainActivity.labels, the array the dialog lists.
        activity.mountVolume(which);
        // The steps that follow a scan: the error, if any, and tab 0 switched to the volume
        UsbConnectTask scanEnd = new UsbConnectTask(activity);
        // Assigned before onScanFinished, using the connect view inside MainActivity.usbErrorView.
        scanEnd.progressView = (RelativeLayout) MainActivity.usbErrorView.findViewById(R.id.try_to_connect_view);
        scanEnd.onScanFinished(true);
    }
}
