/*
 * Handles the answer to the app's USB permission request. If permission was granted, a
 * UsbConnectTask is run with the device; if it was denied, usbError is set to ERROR_02 and the
 * activity shows it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.renvavia.nexususbotgfilemanager.MainActivity;

public class UsbPermissionReceiver extends BroadcastReceiver {

	final MainActivity activity;
	
	public UsbPermissionReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ("com.renvavia.nexususbotgfilemanager.USB_PERMISSION".equals(action)) {
			// Serialises concurrent onReceive calls on this receiver object.
			synchronized (this) {

				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				// A missing EXTRA_PERMISSION_GRANTED counts as denied.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

					// Wenn Berechtigung erteilt wurde
					UsbConnectTask task = new UsbConnectTask(activity);
					task.execute(device);

				} else {
					activity.usbError = UsbError.ERROR_02;
					activity.showUsbError();
				}
			}
		}

	}

}
