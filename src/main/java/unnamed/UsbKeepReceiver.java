/*
 * On the USB_KEEP action, sets keepFsOpen and smpActive and shows the smp_view panel on tab 0;
 * UsbPlaylistDeletedReceiver undoes all three. tab0Fragment must then be a BaseFileFragment with
 * its view built, or the cast or lookup fails.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class UsbKeepReceiver extends BroadcastReceiver {

    final MainActivity activity;

    public UsbKeepReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.renvavia.simplemusicplayer.USB_KEEP")) {
            activity.keepFsOpen = true;
            RelativeLayout tempSmpView = (RelativeLayout)((BaseFileFragment)activity.tab0Fragment).view.findViewById(R.id.smp_view);
            tempSmpView.setVisibility(View.VISIBLE);
            activity.smpActive = true;
        }
    }

}
