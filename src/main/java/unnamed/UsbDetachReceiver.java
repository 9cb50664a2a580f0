/*
 * Reacts to a USB detach broadcast. If the device extra is present, it disconnects at once when
 * the activity is resumed, or only sets disconnectPending otherwise. In every detach case it then
 * broadcasts the app's USB_LOSS action and clears keepFsOpen.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.renvavia.nexususbotgfilemanager.MainActivity;

public class UsbDetachReceiver extends BroadcastReceiver {

	final MainActivity activity;
	
	public UsbDetachReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	// Reaktion auf das Entfernen des Gerätes
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			if(device != null){
			    // call your method that cleans up and closes communication with the device
				if(activity.resumed) {
					activity.disconnectUsb();
				} else {
					// Only the flag is set while the activity is not resumed.
					activity.disconnectPending = true;
				}

			}

			Intent lossIntent = new Intent("com.renvavia.nexususbotgfilemanager.USB_LOSS");
			activity.sendBroadcast(lossIntent);

			activity.keepFsOpen = false;

		}
		
	}

}
