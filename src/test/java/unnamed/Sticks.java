package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import standin.ShadowUsbStick;

/**
 * Test helpers: stick images made with the Debian tools, and the app driven as a person does.
 */
class Sticks {
    static final File DIR = new File("target/images");
    static ActivityController<MainActivity> controller;

    /** Runs a shell command line; fails on a non-zero exit. Returns its output. */
    static String sh(String command) throws Exception {
        Process process = new ProcessBuilder("bash", "-c", command).directory(DIR).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        String text = out.toString("UTF-8");
        assertEquals(command + "\n" + text, 0, process.waitFor());
        return text;
    }

    /** An unpartitioned FAT32 image (1 KiB clusters), then the given mtools commands on it. */
    static File fat32(String name, String setup) throws Exception {
        DIR.mkdirs();
        sh("rm -f " + name + " && mkfs.fat -F 32 -s 2 -C " + name + " 81920 >/dev/null");
        if (!setup.isEmpty()) sh(setup);
        return new File(DIR, name);
    }

    /** An image with an MBR: the setup lines are sfdisk's input, then the given commands. */
    static File mbr(String name, String partitions, String setup) throws Exception {
        DIR.mkdirs();
        sh("rm -f " + name + " && truncate -s 90M " + name + " && printf 'label: dos\\n" + partitions + "' | sfdisk -q " + name);
        if (!setup.isEmpty()) sh(setup);
        return new File(DIR, name);
    }

    /** An NTFS image, then the given commands (ntfscp) on it. */
    static File ntfs(String name, String setup) throws Exception {
        DIR.mkdirs();
        sh("rm -f " + name + " && truncate -s 16M " + name + " && mkntfs -F -Q -q " + name + " >/dev/null 2>&1");
        if (!setup.isEmpty()) sh(setup);
        return new File(DIR, name);
    }

    /**
     * fsck.fat finds nothing wrong on the image, but for the FSInfo free-cluster hint, which the
     * app does not keep (it counts the free clusters itself).
     */
    static void fsck(String image) throws Exception {
        sh("fsck.fat -n " + image + " | grep -v -e '^fsck.fat ' -e 'Free cluster summary wrong' -e 'Auto-correcting'"
                + " -e '^Leaving filesystem unchanged' -e 'files, .* clusters' -e '^$' | (! grep .)");
    }

    /** A shell command that makes the folders (paths from the root, parents first) on an NTFS image, through libntfs-3g. */
    static String ntfsMkdir(String image, String... folders) {
        return "python3 -c \"import ctypes as c,ctypes.util as u,sys\n"
                + "n=c.CDLL(u.find_library('ntfs-3g'));p=c.c_void_p\n"
                + "for f in 'ntfs_mount','ntfs_pathname_to_inode','ntfs_create':getattr(n,f).restype=p\n"
                + "v=p(n.ntfs_mount(sys.argv[1].encode(),0))\n"
                + "for a in sys.argv[2:]:\n"
                + " d,_,b=a.rpartition('/');i=p(n.ntfs_pathname_to_inode(v,None,('/'+d).encode()))\n"
                + " n.ntfs_inode_close(p(n.ntfs_create(i,0,b.encode('utf-16-le'),len(b),0o40000)));n.ntfs_inode_close(i)\n"
                + "n.ntfs_umount(v,0)\" " + image + " " + String.join(" ", folders);
    }

    /** Starts MainActivity with the tasks run in place and the looper idle. */
    static MainActivity start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plugs the images in as LUNs, taps the connect prompt and grants the permission. */
    static UsbDevice connect(MainActivity activity, boolean grant, File... images) throws Exception {
        UsbDevice device = images.length == 0 ? null : ShadowUsbStick.plugIn(activity, false, images);
        tapConnect(activity);
        if (device == null) return null;
        // The system's part: the answer to requestPermission
        Intent answer = new Intent("com.renvavia.nexususbotgfilemanager.USB_PERMISSION");
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant);
        activity.sendBroadcast(answer);
        idle();
        return device;
    }

    /** Taps the connect prompt, or the error text that stands in its place. */
    static void tapConnect(MainActivity activity) {
        for (int id : new int[] {R.id.usbcom_text, R.id.usbcom_error_text, R.id.usbcom_fs_error_text})
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) activity.findViewById(id).performClick();
        idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A bound row view of the fragment's list. */
    static View row(BaseFileFragment fragment, int position) {
        ListView list = fragment.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(BaseFileFragment fragment, int position) {
        fragment.getListView().performItemClick(row(fragment, position), position, 0);
        idle();
    }

    static void tapCheckBox(BaseFileFragment fragment, int position) {
        row(fragment, position).findViewById(R.id.list_checkbox).performClick();
        idle();
    }

    static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Types text into the dialog's name field (null: leaves it) and presses its positive button. */
    static void answer(MainActivity activity, String tag, String text) {
        if (text != null) ((EditText) dialog(activity, tag).findViewById(R.id.dialog_file_name)).setText(text);
        press(activity, tag, AlertDialog.BUTTON_POSITIVE);
    }

    static void press(MainActivity activity, String tag, int button) {
        dialog(activity, tag).getButton(button).performClick();
        idle();
    }

    /** Presses an item of the toolbar's menu. */
    static void menu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static String dialogText(MainActivity activity, String tag) {
        return ((EditText) dialog(activity, tag).findViewById(R.id.dialog_file_name)).getText().toString();
    }

    /** Presses an item of the action bar (the contextual one). */
    static void cab(MainActivity activity, int id) {
        activity.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }
}
