package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.support.v7.widget.Toolbar;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsConnectPromptPhoneFoldersAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.tab0Fragment instanceof UsbFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.usbcom_text).getVisibility());

        DeviceListFragment2 phone = (DeviceListFragment2) activity.tab1Fragment;
        assertNotNull(phone.getListAdapter());
        assertTrue(phone.getListAdapter().getCount() > 0);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(4, menu.size());
    }
}
