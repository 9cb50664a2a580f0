/*
 * Starts MainActivity with no stick and checks its first screen: tab 0 shows the USB connect
 * prompt, tab 1 lists phone folders and the toolbar menu has four items. It then destroys the
 * activity and checks that none of four broadcast actions still has a registered receiver.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsConnectPromptPhoneFoldersAndMenu() {
        // setup() runs create, start and resume; idling the main looper lets posted work finish
        // before the checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.tab0Fragment instanceof UsbFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.usbcom_text).getVisibility());

        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        assertNotNull(phone.getListAdapter());
        assertTrue(phone.getListAdapter().getCount() > 0);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(4, menu.size());

        // Destroyed, as on a rotation, it leaves none of its receivers behind
        controller.destroy();
        // Two actions carry the app's own package and two another package's; none may keep a
        // receiver after destroy.
        for (String action : new String[] {"com.renvavia.nexususbotgfilemanager.USB_PERMISSION", UsbManager.ACTION_USB_DEVICE_DETACHED,
                "com.renvavia.simplemusicplayer.USB_KEEP", "com.renvavia.simplemusicplayer.USB_PL_DELETED"})
            assertFalse(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
    }
}
