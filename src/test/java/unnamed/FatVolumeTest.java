/*
 * Drives the FAT32 tab through its views and menus, checking each change on the image with mdir
 * and Sticks.fsck: browsing, selection counts, new folders, renames with refused names, and
 * deletes. mount builds the same image for every test: folders Alpha, holding inner.txt, and beta,
 * files zeta.txt and b.bin, and an optional shell tail. It then starts the activity and connects
 * the image. names() reads the list through the model in row order; header() and headerIcon() read
 * the path bar.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ShadowUsbStick;

/**
 * Tab 0 on a FAT32 stick: browse, select, new folder, rename, delete; checked on the image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbStick.class)
public class FatVolumeTest {
    MainActivity activity;
    Fat32ListFragment usb;

    /**
     * setup is appended to the shell command, so a non-empty value must begin with " && ", as in
     * deletesFilesAndFolderTrees.
     */
    void mount(String setup) throws Exception {
        File image = Sticks.fat32("vol.img", "printf abc > zeta.txt && head -c 2000 /dev/zero > b.bin && echo in > inner.txt"
                + " && mmd -i vol.img ::/Alpha ::/beta && mcopy -i vol.img zeta.txt b.bin ::/ && mcopy -i vol.img inner.txt ::/Alpha/"
                + setup);
        activity = Sticks.start();
        Sticks.connect(activity, true, image);
        usb = (Fat32ListFragment) activity.tab0Fragment;
    }

    List<String> names() {
        List<String> names = new ArrayList<String>();
        // Names come from the model by row index up to the adapter's count, so they follow the
        // shown order.
        for (int i = 0; i < usb.getListAdapter().getCount(); i++) names.add(usb.model.getNameAt(i));
        return names;
    }

    String header() {
        return ((TextView) usb.view.findViewById(R.id.listheader_path)).getText().toString();
    }

    int headerIcon() {
        // Robolectric's shadow gives the resource id the drawable was made from, which tells
        // ic_return from ic_root.
        return shadowOf(((ImageView) usb.view.findViewById(R.id.listheader_return_icon)).getDrawable()).getCreatedFromResId();
    }

    static String onImage(String path) throws Exception {
        // path reaches the shell unquoted, so a path with spaces needs its own quoting.
        return Sticks.sh("mdir -b -i vol.img " + path);
    }

    @Test
    public void browsesFoldersFirstAndGoesUp() throws Exception {
        mount("");
        // Folders come first, then files.
        assertEquals(Arrays.asList("Alpha", "beta", "b.bin", "zeta.txt"), names());
        assertEquals("2 KB", ((TextView) Sticks.row(usb, 2).findViewById(R.id.list_filesize)).getText().toString());

        // Opening Alpha shows its path and a return icon; clicking the header goes back up, where
        // the root icon returns.
        Sticks.tapRow(usb, 0);
        assertEquals("/Alpha/", header());
        assertEquals(Arrays.asList("inner.txt"), names());
        assertEquals(R.drawable.ic_return, headerIcon());
        usb.view.findViewById(R.id.listheader_path).performClick();
        assertEquals("/", header());
        assertEquals(4, names().size());
        assertEquals(R.drawable.ic_root, headerIcon());

        // The back key also leaves Alpha.
        Sticks.tapRow(usb, 0);
        activity.onBackPressed();
        assertEquals("/", header());
        assertEquals(R.drawable.ic_root, headerIcon());
    }

    @Test
    public void selectsFilesFoldersAndAll() throws Exception {
        mount("");
        // Row 2 is b.bin; one file can be opened and renamed.
        Sticks.tapRow(usb, 2);
        assertEquals("1 file", activity.actionMode.getTitle());
        assertTrue(activity.actionMode.getMenu().findItem(R.id.cab_open).isVisible());
        assertTrue(activity.actionMode.getMenu().findItem(R.id.cab_edit).isVisible());
        // With Alpha checked as well, two entries are counted as files and rename is hidden.
        Sticks.tapCheckBox(usb, 0);
        assertEquals("2 files", activity.actionMode.getTitle());
        assertFalse(activity.actionMode.getMenu().findItem(R.id.cab_edit).isVisible());
        // a selected folder: nothing to open
        assertFalse(activity.actionMode.getMenu().findItem(R.id.cab_open).isVisible());
        // Tapping b.bin again while selecting unselects it, leaving Alpha alone.
        Sticks.tapRow(usb, 2);
        assertEquals("1 file", activity.actionMode.getTitle());

        CheckBox all = (CheckBox) usb.view.findViewById(R.id.listheader_checkbox);
        // The header check box selects all four rows; a second click clears them and ends the
        // action mode.
        all.performClick();
        assertEquals("4 files", activity.actionMode.getTitle());
        all.performClick();
        assertNull(activity.actionMode);
        assertEquals(0, usb.model.getSelectionCount());
    }

    @Test
    public void createsFoldersAndRefusesBadNames() throws Exception {
        mount("");
        Sticks.menu(activity, R.id.action_add_dir);
        Sticks.answer(activity, "create_dir", "New Stuff");
        assertTrue(names().contains("New Stuff"));
        assertTrue(onImage("::/").contains("::/New Stuff/"));

        // Each pair holds a name and the tag of the error dialog it must raise: a taken name, an
        // empty one, and one with a colon, which FAT names may not contain.
        String[][] refusals = {{"beta", "existing_dir"}, {"", "invalid_dir_name"}, {"a:b", "illegal_dir_name"}};
        for (String[] refusal : refusals) {
            Sticks.menu(activity, R.id.action_add_dir);
            Sticks.answer(activity, "create_dir", refusal[0]);
            // the error dialog offers the name again for editing
            Sticks.answer(activity, refusal[1], null);
            assertEquals(refusal[0], Sticks.dialogText(activity, "create_dir_text"));
            // The re-offered dialog is dismissed before the next round.
            Sticks.dialog(activity, "create_dir_text").dismiss();
        }
        Sticks.fsck("vol.img");
    }

    @Test
    public void renamesAndRefusesBadNames() throws Exception {
        mount("");
        // Row 3 is zeta.txt; the renamed entry stays in row 3, and the image holds the new long
        // name and no trace of zeta.
        Sticks.tapRow(usb, 3);
        Sticks.cab(activity, R.id.cab_edit);
        Sticks.answer(activity, "edit", "Renamed file.txt");
        assertEquals(Arrays.asList("Alpha", "beta", "b.bin", "Renamed file.txt"), names());
        String root = onImage("::/");
        assertTrue(root.contains("::/Renamed file.txt"));
        assertFalse(root.contains("zeta"));

        // Row 3, now the renamed file, is selected once for all three refused renames.
        Sticks.tapRow(usb, 3);
        String[][] refusals = {{"b.bin", "existing_filename"}, {"", "invalid_filename"}, {"a:b", "illegal_filename"}};
        for (String[] refusal : refusals) {
            Sticks.cab(activity, R.id.cab_edit);
            Sticks.answer(activity, "edit", refusal[0]);
            Sticks.answer(activity, refusal[1], null);
            assertEquals(refusal[0], Sticks.dialogText(activity, "edit_text"));
            Sticks.dialog(activity, "edit_text").dismiss();
        }
        Sticks.fsck("vol.img");
    }

    @Test
    public void deletesFilesAndFolderTrees() throws Exception {
        // With big.bin added the root lists Alpha, beta, b.bin, big.bin, zeta.txt; the check box
        // takes Alpha and tapping row 4 adds zeta.txt.
        mount(" && head -c 20000000 /dev/zero > big.bin && mcopy -i vol.img big.bin ::/");
        Sticks.tapCheckBox(usb, 0);
        Sticks.tapRow(usb, 4);
        Sticks.cab(activity, R.id.cab_delete);
        Sticks.answer(activity, "delete", null);

        // Alpha goes together with inner.txt inside it.
        assertEquals(Arrays.asList("beta", "b.bin", "big.bin"), names());
        String root = onImage("::/");
        assertFalse(root.contains("Alpha"));
        assertFalse(root.contains("zeta"));
        Sticks.fsck("vol.img");
        // The memory line must match the model's own free and total figures after the delete.
        assertEquals(activity.formatSize(usb.model.getFreeSpace()) + " free of " + activity.formatSize(usb.model.getTotalSpace()),
                Sticks.text(activity, R.id.tab0_memory));
        assertTrue(Sticks.text(activity, R.id.tab0_memory).startsWith("60"));
    }
}
