/*
 * Shows the USB connection screen as the first tab. Creating its view publishes it as
 * MainActivity.usbErrorView, where UsbConnectTask finds its progress view, so the view must exist
 * before that task starts. Attaching registers it as tab0Fragment, which a pending mount removes.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class UsbFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usb_com, container, false);
        MainActivity.usbErrorView = view;
        return view;
    }

    @Override
    public void onAttach(Context context) {
        MainActivity activity = (MainActivity)context;
        super.onAttach(context);
        activity.tab0Fragment = this;
    }
}
