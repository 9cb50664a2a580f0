/*
 * Covers the NTFS tab: browsing, selecting, refused writes, and reading content through the
 * model's two read paths, a sparse tail and a damaged MFT record included. Images are built by
 * shell commands through Sticks.ntfs. The static helpers tap rows, read header text and icons, and
 * answer name dialogs; answer expects each write on this stick to end in unknown_error.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.ShadowUsbStick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbStick.class)
public class NtfsVolumeTest {

    @Test
    public void browsesSelectsAndRefusesWrites() throws Exception {
        // Alpha and beta are folders; a.txt holds "hi" and a newline, 3 bytes, and b.txt 1500 zero
        // bytes.
        File image = Sticks.ntfs("browse.img", Sticks.ntfsMkdir("browse.img", "beta", "Alpha")
                + " && head -c 1500 /dev/zero > b && echo hi > a && ntfscp browse.img b b.txt"
                + " && ntfscp browse.img a a.txt && ntfscp browse.img a beta/inner.txt");
        // An empty song.mp3 gives the Music folder a file that the phone tab can copy later.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        new File(music, "song.mp3").createNewFile();
        MainActivity activity = Sticks.start();
        Sticks.connect(activity, true, image);
        NtfsListFragment usb = (NtfsListFragment) activity.tab0Fragment;
        ListView list = usb.getListView();
        // Folders show no size, so their rows hold only the name.
        assertEquals("[Alpha, beta, a.txt 3 B, b.txt 1.5 KB]", rows(usb).toString());

        // Into beta and up again, by the header and by the back key
        for (int way = 0; way < 2; way++) {
            // Row 1 is beta.
            tap(usb, 1);
            assertEquals("/beta/", text(usb, R.id.listheader_path));
            assertEquals("[inner.txt 3 B]", rows(usb).toString());
            assertEquals(R.drawable.ic_return, icon(usb));
            if (way == 0) usb.view.findViewById(R.id.listheader_path).performClick();
            else activity.onBackPressed();
            assertEquals("/", text(usb, R.id.listheader_path));
            assertEquals(4, list.getCount());
            assertEquals(R.drawable.ic_root, icon(usb));
        }

        // Select by a tap and by the check box, then all and none by the header check box
        tap(usb, 2);
        assertEquals("1 file", activity.actionMode.getTitle());
        // The check box is clicked on a freshly built row view, which adds b.txt to the selection.
        list.getAdapter().getView(3, null, list).findViewById(R.id.list_checkbox).performClick();
        assertEquals("2 files", activity.actionMode.getTitle());
        View all = usb.view.findViewById(R.id.listheader_checkbox);
        all.performClick();
        assertEquals("4 files", activity.actionMode.getTitle());
        all.performClick();
        assertNull(activity.actionMode);

        // Read only: a new folder and a rename fail, a paste from the phone is refused
        shadowOf(activity).clickMenuItem(R.id.action_add_dir);
        answer(activity, "create_dir", "New");
        tap(usb, 2);
        activity.actionMode.getMenu().performIdentifierAction(R.id.cab_edit, 0);
        answer(activity, "edit", "c.txt");
        assertEquals("[Alpha, beta, a.txt 3 B, b.txt 1.5 KB]", rows(usb).toString());
        // The phone tab is shown, Music is found among its roots and opened, and song.mp3 at row 0
        // is selected for the copy.
        activity.tab1Click(null);
        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        tap(phone, phone.model2.existingRoots.indexOf(root(phone, music)));
        tap(phone, 0);
        activity.actionMode.getMenu().performIdentifierAction(R.id.cab_copy, 0);
        Sticks.idle();
        activity.actionMode.getMenu().performIdentifierAction(R.id.cab_paste, 0);
        Sticks.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("readonly_error"));
    }

    @Test
    public void readsSparseTailsAndFailsOnABrokenRecord() throws Exception {
        // i prints a file's inode number from ntfsinfo's dump header. sparse.bin is grown to 20000
        // bytes by ntfstruncate, and ntfscat saves its full content, hole included, as sparse.out.
        // m is the MFT's position from ntfsinfo -m; the dd seek, counted in 1024-byte units, is
        // built from m and bad.bin's inode.
        File image = Sticks.ntfs("sparse.img", "i() { ntfsinfo -F $1 sparse.img | sed -n 's/^Dumping Inode \\([0-9]*\\) .*/\\1/p'; }"
                + " && head -c 5000 /dev/urandom > r && ntfscp sparse.img r sparse.bin && ntfscp sparse.img r bad.bin"
                + " && ntfstruncate sparse.img $(i sparse.bin) 20000 >/dev/null && ntfscat sparse.img sparse.bin > sparse.out"
                + " && m=$(ntfsinfo -m sparse.img | sed -n 's/.*FILE_MFT: //p')"
                + " && head -c 1024 /dev/zero | tr '\\0' '\\377' | dd of=sparse.img bs=1024 seek=$((m * 4 + $(i bad.bin))) conv=notrunc status=none");
        // sparse.bin: 5000 bytes in two clusters, then a hole of three clusters up to 20000 bytes
        MainActivity activity = Sticks.start();
        Sticks.connect(activity, true, image);
        // fileSystems[0] is the model behind tab 0.
        FileManagerModel model = activity.fileSystems[0];
        // The expected bytes come from ntfscat, not from r, so they already hold the zero-filled
        // hole.
        byte[] expected = Files.readAllBytes(new File(Sticks.DIR, "sparse.out").toPath());
        int row = model.indexOfName("sparse.bin");

        // The copy cursor, as CopyTask reads, and the streaming cursor, as LocalHttpServer reads
        model.openFileAt(row);
        assertArrayEquals(expected, read(model, false, model.getSizeAt(row)));
        model.closeFile();
        model.openStreamAt(row);
        assertArrayEquals(expected, read(model, true, model.getSizeAt(row)));

        // bad.bin's MFT record is overwritten with 0xFF
        model.openFileAt(model.indexOfName("bad.bin"));
        // The first readChunk on the damaged record returns 0 and leaves the model invalid.
        assertEquals(0, model.readChunk(new byte[model.getChunkSize()]));
        assertFalse(model.isValid());
    }

    /**
     * Reads until size bytes are collected or a read returns zero or less, so a short file fails
     * the compare; stream picks readBuffer over readChunk. The last chunk is written whole and may
     * run past size.
     */
    static byte[] read(FileManagerModel model, boolean stream, long size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[model.getChunkSize()];
        while (out.size() < size) {
            int n = stream ? model.readBuffer(buffer) : model.readChunk(buffer);
            if (n <= 0) break;
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Each row's name and, for a file, its size as shown. */
    static List<String> rows(NtfsListFragment usb) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = usb.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter, with no view to reuse.
            View row = adapter.getView(i, null, usb.getListView());
            TextView size = row.findViewById(R.id.list_filesize);
            rows.add(((TextView) row.findViewById(R.id.list_filename)).getText()
                    + (size.getVisibility() == View.VISIBLE ? " " + size.getText() : ""));
        }
        return rows;
    }

    static void tap(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        // performItemClick gets a fresh row view for the position; idling lets the click's work
        // finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Sticks.idle();
    }

    static String text(NtfsListFragment usb, int id) {
        return ((TextView) usb.view.findViewById(id)).getText().toString();
    }

    static int icon(NtfsListFragment usb) {
        return shadowOf(((ImageView) usb.view.findViewById(R.id.listheader_return_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Matches the root whose file equals folder and returns null when none does, so indexOf on the
     * roots then gives -1.
     */
    static FileState root(PublicFolderFragment phone, File folder) {
        for (Object root : phone.model2.existingRoots) if (((FileState) root).file.equals(folder)) return (FileState) root;
        return null;
    }

    /** Types the name into the dialog, presses OK and checks that the error dialog came. */
    static void answer(MainActivity activity, String tag, String name) {
        Sticks.idle();
        // The dialog is looked up by tag after idling, so it must already be shown; a null name
        // leaves the field empty.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_file_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sticks.idle();
        // The unknown_error dialog must be there; it is dismissed so the next step starts with no
        // dialog open.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("unknown_error");
        assertNotNull(error);
        error.dismiss();
        Sticks.idle();
    }
}
