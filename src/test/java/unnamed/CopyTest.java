/*
 * Drives copies between the USB tab and the phone tab through the app's own views and action-mode
 * menu, then checks the result on the phone's disk or in the stick image with mtools. Each test
 * builds its source, either host files or a FAT32/NTFS image made by shell commands in Sticks.DIR.
 * It then starts the activity with Sticks.start, attaches the image with Sticks.connect, opens a
 * folder, selects rows and runs copyAndPaste. The helpers need a set order: a tab is shown and a
 * folder opened before rows are tapped. showTab and selectAll idle after each click so queued work
 * runs before the next step. Beyond plain copies, the tests cover refused pastes, failures in the
 * middle of a copy and the state left afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import standin.ShadowUsbStick;

/**
 * Copies between the tabs as a person does: select, copy, switch tab, paste, confirm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbStick.class)
public class CopyTest {
    // Under Robolectric the public folders lie apart from external storage
    final File download = new File(Environment.getExternalStoragePublicDirectory(null), "Download");
    /**
     * Set by each test from Sticks.start; the helpers below read its tabs, fragments and action
     * mode through it.
     */
    MainActivity activity;

    /**
     * A given length and seed always give the same bytes, because java.util.Random is
     * deterministic per seed, so a test regenerates the expected content instead of keeping it;
     * bytes(70000, 1) is written before the copy and built again for the compare.
     */
    static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * Missing parent folders are made first, so nested paths such as "Trip 2024/day one.txt" work;
     * an existing file is overwritten.
     */
    static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * 0 picks the USB tab and any other value picks tab 1; the click is sent to the title's parent
     * view, not the title itself, and idling lets the tab switch finish.
     */
    void showTab(int tab) {
        ((View) activity.findViewById(tab == 0 ? R.id.tab0_title : R.id.tab1_title).getParent()).performClick();
        Sticks.idle();
    }

    /** Tab 1 opens the public folder Download. */
    void openDownload() {
        // Only a root named Download is tapped; if there is none, tab 1 stays on its list of
        // roots.
        showTab(1);
        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        for (int i = 0; i < phone.model2.existingRoots.size(); i++)
            if (phone.model2.existingRoots.get(i).file.getName().equals("Download")) Sticks.tapRow(phone, i);
    }

    /** Copy on the selection's tab, paste on the other one, confirm. */
    void copyAndPaste() {
        // The three steps must run in this order; null means no name is typed into the
        // confirmation dialog tagged "copy".
        Sticks.cab(activity, R.id.cab_copy);
        Sticks.cab(activity, R.id.cab_paste);
        Sticks.answer(activity, "copy", null);
    }

    void selectAll(BaseFileFragment fragment) {
        // The list header's check box selects every row, which also starts the action mode that
        // copyAndPaste needs.
        fragment.view.findViewById(R.id.listheader_checkbox).performClick();
        Sticks.idle();
    }

    @Test
    public void copiesUsbTreeToThePhone() throws Exception {
        // b.bin is written into Sticks.DIR, where the image commands run, so mcopy can put it into
        // the image, which ends up with two root files and two folders: Tree with a nested file,
        // and Empty with nothing.
        write(new File(Sticks.DIR, "b.bin"), bytes(70000, 1));
        File image = Sticks.fat32("src.img", "echo hello > a.txt && mkdir -p sub && echo deep > sub/deep.txt"
                + " && mcopy -i src.img a.txt b.bin ::/ && mmd -i src.img ::/Tree ::/Tree/sub ::/Empty"
                + " && mcopy -i src.img sub/deep.txt ::/Tree/sub/");
        activity = Sticks.start();
        Sticks.connect(activity, true, image);
        openDownload();
        showTab(0);
        // With all four root entries selected, the copy must rebuild the whole tree under
        // Download, the nested and the empty folder included.
        Fat32ListFragment usb = (Fat32ListFragment) activity.tab0Fragment;
        selectAll(usb);
        copyAndPaste();

        // Each file is compared byte for byte; the text files keep echo's trailing newline.
        assertArrayEquals(bytes(70000, 1), Files.readAllBytes(new File(download, "b.bin").toPath()));
        assertEquals("hello\n", new String(Files.readAllBytes(new File(download, "a.txt").toPath())));
        assertEquals("deep\n", new String(Files.readAllBytes(new File(download, "Tree/sub/deep.txt").toPath())));
        assertTrue(new File(download, "Empty").isDirectory());
        // At least one media scanner broadcast must have been sent for the new phone files.
        boolean scanned = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction());
        assertTrue(scanned);
        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        // Download now lists the four copied entries, which shows that tab 1 was reloaded after
        // the paste.
        assertEquals(4, phone.getListAdapter().getCount());
        // After the copy the action mode is closed, neither tab stays locked, both progress views
        // are hidden and the phone's free-space line matches the model.
        assertNull(activity.actionMode);
        assertFalse(activity.tabLocked[0] || activity.tabLocked[1]);
        assertEquals(View.GONE, usb.view.findViewById(R.id.progress_view).getVisibility());
        assertEquals(View.GONE, phone.view.findViewById(R.id.progress_view).getVisibility());
        assertEquals(activity.formatSize(phone.model.getFreeSpace()) + " free of " + activity.formatSize(phone.model.getTotalSpace()),
                Sticks.text(activity, R.id.tab1_memory));
    }

    @Test
    public void copiesPhoneTreesToUsbInNormalAndAdvancedMode() throws Exception {
        // Names with spaces, a nested file and an empty subfolder must all come through as
        // written.
        write(new File(download, "Holiday photo number 1.jpg"), bytes(5000, 2));
        write(new File(download, "Holiday photo number 2.jpg"), bytes(3000, 3));
        write(new File(download, "Trip 2024/day one.txt"), bytes(100, 4));
        new File(download, "Trip 2024/Empty").mkdirs();
        // adv lies directly on external storage, outside the public folders, so the test reaches
        // it through advanced mode.
        File advanced = new File(Environment.getExternalStorageDirectory(), "adv");
        write(new File(advanced, "big.bin"), bytes(300000, 5));
        activity = Sticks.start();
        // dst.img starts with a single folder, In, which later becomes the paste target.
        Sticks.connect(activity, true, Sticks.fat32("dst.img", "mmd -i dst.img ::/In"));

        openDownload();
        selectAll(activity.tab1Fragment);
        copyAndPaste();
        // mdir -b prints one full path per entry and ends folders with a slash, so "Trip
        // 2024/Empty/" proves the empty folder was made as a directory; the space is escaped for
        // the shell.
        String root = Sticks.sh("mdir -b -i dst.img ::/ ::/Trip\\ 2024");
        assertTrue(root.contains("::/Holiday photo number 1.jpg") && root.contains("::/Holiday photo number 2.jpg"));
        assertTrue(root.contains("::/Trip 2024/day one.txt") && root.contains("::/Trip 2024/Empty/"));
        // -o lets mcopy overwrite out.bin without asking; the file lands in Sticks.DIR, where the
        // command runs.
        Sticks.sh("mcopy -o -i dst.img '::/Holiday photo number 1.jpg' out.bin");
        assertArrayEquals(bytes(5000, 2), Files.readAllBytes(new File(Sticks.DIR, "out.bin").toPath()));

        // Advanced mode puts an ExtendedPageFragment on tab 1, so the fragment is cast anew.
        Sticks.menu(activity, R.id.action_advanced);
        ExtendedPageFragment phone = (ExtendedPageFragment) activity.tab1Fragment;
        Sticks.tapRow(phone, indexOf(phone, "adv"));
        showTab(0);
        // On the stick, folders are listed first and In sorts before Trip 2024, so row 0 is In;
        // opening it makes it the destination, as the path ::/In/big.bin shows.
        Sticks.tapRow((Fat32ListFragment) activity.tab0Fragment, 0);
        showTab(1);
        selectAll(phone);
        copyAndPaste();
        Sticks.sh("mcopy -o -i dst.img ::/In/big.bin out.bin");
        assertArrayEquals(bytes(300000, 5), Files.readAllBytes(new File(Sticks.DIR, "out.bin").toPath()));
        // fsck checks that the image is consistent after both copies.
        Sticks.fsck("dst.img");
    }

    @Test
    public void copiesNtfsFilesToThePhone() throws Exception {
        // n.bin is made in Sticks.DIR and ntfscp puts it on the NTFS image; the redirect silences
        // its output.
        write(new File(Sticks.DIR, "n.bin"), bytes(50000, 6));
        activity = Sticks.start();
        Sticks.connect(activity, true, Sticks.ntfs("src.ntfs", "ntfscp src.ntfs n.bin n.bin >/dev/null 2>&1"));
        openDownload();
        showTab(0);
        // The image holds only n.bin, so row 0 selects it.
        Sticks.tapRow((NtfsListFragment) activity.tab0Fragment, 0);
        copyAndPaste();
        assertArrayEquals(bytes(50000, 6), Files.readAllBytes(new File(download, "n.bin").toPath()));
    }

    @Test
    public void refusesPasteOnTheSameTabAtThePhoneRootAndWithoutStick() throws Exception {
        // a.txt gives Download a row 0 to select.
        write(new File(download, "a.txt"), bytes(10, 7));
        activity = Sticks.start();
        openDownload();
        Sticks.tapRow(activity.tab1Fragment, 0);
        Sticks.cab(activity, R.id.cab_copy);
        // tab 0 shows no stick
        Sticks.cab(activity, R.id.cab_paste);
        // A paste on a tab with no stick gives nodev_error; back on tab 1, which holds the copied
        // file itself, it gives paste_error.
        assertNotNull(Sticks.dialog(activity, "nodev_error"));
        showTab(1);
        Sticks.cab(activity, R.id.cab_paste);
        assertNotNull(Sticks.dialog(activity, "paste_error"));

        // With a stick connected, x.txt is copied from it and tab 1 goes up through its header to
        // the list of phone roots; a paste there gives root_paste_error and writes nothing into
        // Download's parent.
        Sticks.connect(activity, true, Sticks.fat32("root.img", "echo x > x.txt && mcopy -i root.img x.txt ::/"));
        showTab(0);
        Sticks.tapRow((Fat32ListFragment) activity.tab0Fragment, 0);
        Sticks.cab(activity, R.id.cab_copy);
        activity.tab1Fragment.view.findViewById(R.id.listheader_path).performClick();
        Sticks.cab(activity, R.id.cab_paste);
        assertNotNull(Sticks.dialog(activity, "root_paste_error"));
        assertFalse(new File(download.getParentFile(), "x.txt").exists());
    }

    @Test
    public void stopsOnAnExistingNameAndOnAFullStick() throws Exception {
        // a.txt on the phone clashes with a.txt on the stick; huge.bin is grown to 100,000,000
        // bytes by setLength, without writing content, more than full.img can take.
        write(new File(download, "a.txt"), bytes(10, 8));
        try (RandomAccessFile huge = new RandomAccessFile(new File(download, "huge.bin"), "rw")) {
            huge.setLength(100000000L);
        }
        activity = Sticks.start();
        Sticks.connect(activity, true, Sticks.fat32("full.img", "echo usb > a.txt && mcopy -i full.img a.txt ::/"));
        openDownload();
        showTab(0);
        Fat32ListFragment usb = (Fat32ListFragment) activity.tab0Fragment;
        Sticks.tapRow(usb, 0);
        copyAndPaste();
        // The message names the cause and the file, and the phone's a.txt keeps its own 10 bytes,
        // so the clash overwrote nothing.
        assertTrue(shadowOf(Sticks.dialog(activity, "copy_error")).getMessage().toString().matches(".*EXISTING_FILENAME.*a\\.txt.*"));
        assertArrayEquals(bytes(10, 8), Files.readAllBytes(new File(download, "a.txt").toPath()));
        // The error dialog is dismissed before the next copy.
        Sticks.dialog(activity, "copy_error").dismiss();

        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        // In Download a.txt sorts before huge.bin, so row 1 is huge.bin.
        Sticks.tapRow(phone, 1);
        copyAndPaste();
        assertTrue(shadowOf(Sticks.dialog(activity, "copy_error")).getMessage().toString().matches(".*NOT_ENOUGH_MEMORY.*huge\\.bin.*"));
        // After the failed copy both models are back in normal mode, no tab is locked and no
        // progress view remains.
        assertEquals(ActionMode.NORMAL, ((Fat32FileSystem) usb.model).mode);
        assertEquals(ActionMode.NORMAL, phone.model2.clipMode);
        assertFalse(activity.tabLocked[0] || activity.tabLocked[1]);
        assertEquals(View.GONE, usb.view.findViewById(R.id.progress_view).getVisibility());
        assertEquals(View.GONE, phone.view.findViewById(R.id.progress_view).getVisibility());
    }

    @Test
    public void stopsOnABrokenFatChain() throws Exception {
        // b.bin takes clusters 3 and 4; the link from 3 is cleared in the first FAT
        activity = Sticks.start();
        // Byte 12 past the first FAT's start at sector 32 is cluster 3's entry, at four bytes per
        // FAT32 entry; printf writes four zero bytes over it.
        Sticks.connect(activity, true, Sticks.fat32("broken.img", "head -c 2048 /dev/urandom > b.bin && mcopy -i broken.img b.bin ::/"
                + " && printf '\\0\\0\\0\\0' | dd of=broken.img bs=1 seek=$((32 * 512 + 12)) conv=notrunc status=none"));
        openDownload();
        showTab(0);
        Sticks.tapRow((Fat32ListFragment) activity.tab0Fragment, 0);
        copyAndPaste();
        // Reading b.bin runs into the cleared link, and the copy ends with unknown_error.
        assertNotNull(Sticks.dialog(activity, "unknown_error"));
    }

    @Test
    public void copiesAFolderGoneBeforeThePasteEmptyAndStopsOnAFileThatNoLongerOpens() throws Exception {
        activity = Sticks.start();
        // gone.img is an empty FAT32 image; the loop below runs the same two rounds in Download
        // and then in adv.
        Sticks.connect(activity, true, Sticks.fat32("gone.img", ""));
        File advanced = new File(Environment.getExternalStorageDirectory(), "adv");
        write(new File(download, "Gone0/a.txt"), bytes(10, 9));
        write(new File(download, "swap0.txt"), bytes(10, 9));
        write(new File(advanced, "Gone1/a.txt"), bytes(10, 9));
        write(new File(advanced, "swap1.txt"), bytes(10, 9));
        openDownload();
        // Normal mode in Download, then advanced mode in adv
        for (int mode = 0; mode < 2; mode++) {
            File dir = mode == 0 ? download : advanced;
            if (mode == 1) {
                Sticks.menu(activity, R.id.action_advanced);
                Sticks.tapRow(activity.tab1Fragment, indexOf((ExtendedPageFragment) activity.tab1Fragment, "adv"));
            }
            showTab(1);
            // Row 0 is GoneN, which sorts before swapN.txt.
            Sticks.tapCheckBox(activity.tab1Fragment, 0);
            Sticks.cab(activity, R.id.cab_copy);
            // The file goes first, because File.delete does not remove a non-empty folder; the
            // folder is gone before paste, yet the copy still makes an empty GoneN on the stick.
            new File(dir, "Gone" + mode + "/a.txt").delete();
            new File(dir, "Gone" + mode).delete();
            Sticks.cab(activity, R.id.cab_paste);
            Sticks.answer(activity, "copy", null);
            assertTrue(Sticks.sh("mdir -b -i gone.img ::/").contains("::/Gone" + mode + "/"));

            showTab(1);
            // The second round copies swapN.txt and then replaces it with a folder of the same
            // name, so opening it as a file fails; the unknown_error dialog is dismissed before
            // the next round.
            Sticks.tapCheckBox(activity.tab1Fragment, 0);
            Sticks.cab(activity, R.id.cab_copy);
            new File(dir, "swap" + mode + ".txt").delete();
            // write's mkdirs turns the path swapN.txt into a folder holding a.txt.
            write(new File(dir, "swap" + mode + ".txt/a.txt"), bytes(10, 9));
            Sticks.cab(activity, R.id.cab_paste);
            Sticks.answer(activity, "copy", null);
            Sticks.dialog(activity, "unknown_error").dismiss();
            Sticks.idle();
        }
    }

    @Test
    public void tappingARowEndsCopyMode() throws Exception {
        activity = Sticks.start();
        // Two files; row 0 is selected and marked for copy.
        Sticks.connect(activity, true, Sticks.fat32("mode.img", "echo x > x.txt && echo y > y.txt && mcopy -i mode.img x.txt y.txt ::/"));
        Fat32ListFragment usb = (Fat32ListFragment) activity.tab0Fragment;
        Sticks.tapRow(usb, 0);
        Sticks.cab(activity, R.id.cab_copy);
        assertTrue(activity.copyMode);
        showTab(0);
        // Tapping another row while copy mode is on ends it and starts a new selection: paste is
        // hidden, delete shows again and the first file's mark is cleared.
        Sticks.tapRow(usb, 1);
        assertFalse(activity.copyMode);
        assertFalse(activity.actionMode.getMenu().findItem(R.id.cab_paste).isVisible());
        assertTrue(activity.actionMode.getMenu().findItem(R.id.cab_delete).isVisible());
        assertFalse(((Fat32FileEntry) ((Fat32FileSystem) usb.model).files.get(0)).marked);
    }

    /**
     * Matches on the file's name only and gives the first match's position in the advanced-mode
     * browser, or -1 when none matches.
     */
    static int indexOf(ExtendedPageFragment phone, String name) {
        for (int i = 0; i < phone.browser.directories.size(); i++)
            if (((FileState) phone.browser.directories.get(i)).file.getName().equals(name)) return i;
        return -1;
    }
}
