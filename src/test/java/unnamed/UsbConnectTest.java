/*
 * Drives MainActivity under Robolectric against disk images built by the shell helpers in Sticks,
 * while ShadowUsbStick answers the app's USB transfers. Each test builds its images, starts the
 * activity, plugs the images in and answers the permission request. It then reads what the first
 * tab holds: the fragment in tab0Fragment, that fragment's model, and the memory text.
 * Sticks.start must run before Sticks.connect, because connect works on the started activity and
 * the controller that start keeps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.ShadowUsbStick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbStick.class)
public class UsbConnectTest {

    @Test
    public void mountsFat32AndListsItsRoot() throws Exception {
        // Music is made before hello.txt, so it also comes first in the directory, and the test
        // expects that order. The memory pattern accepts either a dot or a comma as the decimal
        // mark.
        File image = Sticks.fat32("fat.img", "echo hello > h.txt && mmd -i fat.img ::/Music && mcopy -i fat.img h.txt ::/hello.txt");
        MainActivity activity = Sticks.start();
        Sticks.connect(activity, true, image);

        Fat32ListFragment usb = (Fat32ListFragment) activity.tab0Fragment;
        assertEquals(2, usb.getListAdapter().getCount());
        assertEquals("Music", usb.model.getNameAt(0));
        assertEquals("hello.txt", usb.model.getNameAt(1));
        assertTrue(Sticks.text(activity, R.id.tab0_memory).matches("79[.,]\\d MB free of 79[.,]\\d MB"));
    }

    @Test
    public void mountsFat32PartitionOfAnMbr() throws Exception {
        // sfdisk puts one type c partition at sector 2048, which is 1 MiB with 512-byte sectors.
        // This is why mkfs.fat's --offset 2048 and mtools' @@1M both address that same partition.
        File image = Sticks.mbr("mbr.img", "start=2048, type=c\\n",
                "mkfs.fat -F 32 -s 2 --offset 2048 mbr.img 81920 >/dev/null 2>&1 && mmd -i mbr.img@@1M ::/Docs");
        MainActivity activity = Sticks.start();
        Sticks.connect(activity, true, image);

        Fat32ListFragment usb = (Fat32ListFragment) activity.tab0Fragment;
        assertEquals(1, usb.getListAdapter().getCount());
        assertEquals("Docs", usb.model.getNameAt(0));
    }

    @Test
    public void mountsNtfsReadOnly() throws Exception {
        File image = Sticks.ntfs("ntfs.img", "echo data > d.txt && ntfscp ntfs.img d.txt d.txt >/dev/null 2>&1");
        MainActivity activity = Sticks.start();
        Sticks.connect(activity, true, image);

        NtfsListFragment usb = (NtfsListFragment) activity.tab0Fragment;
        assertEquals(1, usb.getListAdapter().getCount());
        assertEquals("d.txt", usb.model.getNameAt(0));
        // For NTFS the memory text reads "Read only" instead of a free-space figure.
        assertEquals("Read only", Sticks.text(activity, R.id.tab0_memory));
    }

    @Test
    public void showsTheErrorCodes() throws Exception {
        MainActivity activity = Sticks.start();
        // With no images no device is plugged in, so connect only taps the prompt and returns null
        // without sending any permission answer.
        Sticks.connect(activity, true);
        assertError(activity, "ERROR_01", R.id.usbcom_error_text);

        // The permission answer carries grant false for this image.
        Sticks.connect(activity, false, Sticks.fat32("denied.img", ""));
        assertError(activity, "ERROR_02", R.id.usbcom_error_text);

        // An empty sfdisk input writes a DOS label with no partitions.
        Sticks.connect(activity, true, Sticks.mbr("blank.img", "", ""));
        assertError(activity, "ERROR_06", R.id.usbcom_fs_error_text);

        // The first partition is type 83, and the second, of type c, is never formatted. After the
        // error the tab still holds the plain UsbFragment.
        Sticks.connect(activity, true, Sticks.mbr("linux.img", "start=2048, size=4096, type=83\\nstart=8192, type=c\\n", ""));
        assertError(activity, "ERROR_07", R.id.usbcom_fs_error_text);
        assertTrue(activity.tab0Fragment instanceof UsbFragment);
    }

    /**
     * Checks the code text, that the expected error view is visible and that the connect prompt is
     * gone. Sticks.tapConnect taps whichever of these views is visible, which is how the next
     * connect in showsTheErrorCodes starts again from the error screen.
     */
    static void assertError(MainActivity activity, String code, int shownText) {
        assertEquals(code, Sticks.text(activity, R.id.usbcom_error_code));
        assertEquals(View.VISIBLE, activity.findViewById(shownText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.usbcom_text).getVisibility());
    }

    @Test
    public void choosesOneOfTwoLuns() throws Exception {
        File fat = Sticks.fat32("lun0.img", "");
        File ntfs = Sticks.ntfs("lun1.img", "echo x > x.txt && ntfscp lun1.img x.txt x.txt >/dev/null 2>&1");
        MainActivity activity = Sticks.start();
        Sticks.connect(activity, true, fat, ntfs);

        // With two LUNs nothing is mounted yet. Instead a chooser tagged "lun" offers one label
        // per LUN, made of its index and size: 80 MB for the FAT32 image and 16 MB for the NTFS
        // one.
        assertTrue(activity.tab0Fragment instanceof UsbFragment);
        assertEquals("0: 80 MB", MainActivity.labels[0]);
        assertEquals("1: 16 MB", MainActivity.labels[1]);
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lun");
        // Item 1 is the NTFS image, so after the click the tab holds an NtfsListFragment.
        shadowOf((AlertDialog) chooser.getDialog()).clickOnItem(1);
        Sticks.idle();

        NtfsListFragment usb = (NtfsListFragment) activity.tab0Fragment;
        assertEquals("x.txt", usb.model.getNameAt(0));
    }

    @Test
    public void disconnectsFromMenuAndOnDetach() throws Exception {
        File image = Sticks.fat32("detach.img", "");
        MainActivity activity = Sticks.start();
        UsbDevice device = Sticks.connect(activity, true, image);
        // The BlockDevice is kept before disconnecting so that its connection can still be checked
        // once the activity has dropped it.
        BlockDevice stick = activity.usbDevice;

        Sticks.menu(activity, R.id.action_disconnect);
        assertTrue(activity.tab0Fragment instanceof UsbFragment);
        assertEquals("No device", Sticks.text(activity, R.id.tab0_memory));
        assertNull(stick.connection);

        // Detached while the activity is paused: the disconnect waits for onResume
        Sticks.connect(activity, true, image);
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        Sticks.controller.pause();
        activity.sendBroadcast(detached);
        Sticks.idle();
        assertTrue(activity.disconnectPending);
        assertTrue(activity.tab0Fragment instanceof Fat32ListFragment);
        // Resuming runs the pending disconnect and clears the flag.
        Sticks.controller.resume();
        Sticks.idle();
        assertTrue(activity.tab0Fragment instanceof UsbFragment);
        assertFalse(activity.disconnectPending);
    }
}
