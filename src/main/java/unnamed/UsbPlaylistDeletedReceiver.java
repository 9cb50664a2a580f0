/*
 * On the USB_PL_DELETED action, reverses UsbKeepReceiver: keepFsOpen and smpActive become false,
 * smp_view on tab 0 is hidden, and any running server is stopped and cleared. As in
 * UsbKeepReceiver, tab0Fragment must be a BaseFileFragment with its view built, or the cast or
 * lookup fails.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class UsbPlaylistDeletedReceiver extends BroadcastReceiver {

    final MainActivity activity;

    public UsbPlaylistDeletedReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.renvavia.simplemusicplayer.USB_PL_DELETED")) {
            activity.keepFsOpen = false;
            if (activity.httpServer != null) {
                activity.httpServer.stop();
                activity.httpServer = null;
            }
            RelativeLayout tempSmpView = (RelativeLayout)((BaseFileFragment)activity.tab0Fragment).view.findViewById(R.id.smp_view);
            tempSmpView.setVisibility(View.GONE);
            activity.smpActive = false;
        }
    }

}
