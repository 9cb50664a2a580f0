/*
 * Connects to a USB mass-storage device off the UI thread and mounts it. onPreExecute shows the
 * progress view and clears the error. doInBackground opens a BlockDevice and either offers a LUN
 * choice or mounts LUN 0, recording a UsbError on failure. onPostExecute reports the error, hides
 * the progress and, when a mount is pending, swaps the first tab for a fragment matching the file
 * system. State is shared through MainActivity fields.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import java.util.List;

public class UsbConnectTask extends AsyncTask {

    final MainActivity activity;
    RelativeLayout progressView;

    UsbConnectTask(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Failures are reported only through activity.usbError, and the return value is always true;
     * only devices[0] is used.
     */
    protected Boolean scanDevices(UsbDevice... devices) {
        if(devices[0] != null) {
            UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

            if(usbManager != null) {
                // The opened device is kept on the activity, where the mount and later reads find
                // it.
                activity.usbDevice = new BlockDevice(usbManager, devices[0]);

                if(activity.usbDevice.open() == true) {

                    List<LunInfo> lunList = activity.usbDevice.getLuns();
                    // With more than one LUN, labels go into the static MainActivity.labels and
                    // LunChooserDialog is shown instead of mounting; otherwise, including zero
                    // LUNs, index 0 is mounted.
                    if(lunList.size() > 1) {
                        /// Multiple LUNs were found
                        MainActivity.labels = new String[lunList.size()];
                        for(int i=0; i<lunList.size(); i++) {
                            // Label is the LUN number plus blockCount times blockSize. For example,
                            // LUN 1 with 512 blocks of 2048 bytes gives "1: " plus
                            // formatSize(1048576).
                            String entryText = new String((int) lunList.get(i).lun + ": " +
                                    activity.formatSize(lunList.get(i).blockCount * lunList.get(i).blockSize));
                            MainActivity.labels[i] = entryText;
                        }

                        LunChooserDialog dialog = new LunChooserDialog();
                        dialog.show(activity.getSupportFragmentManager(), "lun");
                    } else {
                        activity.mountVolume(0);
                    }
                } else {
                    activity.usbError = UsbError.ERROR_05;
                }
            } else {
                activity.usbError = UsbError.ERROR_04;
            }
        } else {
            activity.usbError = UsbError.ERROR_03;
        }
        return true;
    }

    protected void onScanFinished(Boolean success) {

        // Runs on the UI thread and shows whatever scanDevices recorded, or the NO_ERROR set
        // before the scan.
        activity.showUsbError();

        progressView.setVisibility(View.GONE);
        activity.smpActive = false;

        // Tab 0 becomes Fat32ListFragment for FAT32 and NtfsListFragment otherwise.
        // notifyDataSetChanged makes the pager pick up the new fragment.
        if(activity.mountPending) {
            // replace the tab fragment to match the mounted file system
            activity.fragmentManager.beginTransaction().remove(activity.tab0Fragment).commit();
            if(activity.volumeFsType == FileSystemType.FAT32) {
                activity.tab0Fragment = new Fat32ListFragment();
            } else {
                activity.tab0Fragment = new NtfsListFragment();
            }
            activity.noDevice = true;
            activity.pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The first parameter must be a UsbDevice or null; null leads to ERROR_03.
        return scanDevices((UsbDevice) params[0]);
    }

    @Override
    protected void onPostExecute(Object success) {
        onScanFinished((Boolean)success);
    }

    @Override
    protected void onPreExecute() {

        // Relies on UsbFragment having created its view, since that is where the static
        // usbErrorView is set.
        progressView = (RelativeLayout)MainActivity.usbErrorView.findViewById(R.id.try_to_connect_view);
        progressView.setVisibility(View.VISIBLE);

        activity.smpActive = true;
        activity.usbError = UsbError.NO_ERROR;
    };
}
