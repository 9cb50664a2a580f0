/*
 * Robolectric tests of tab 1, the phone's storage, driven as a user would through rows, header
 * views, the toolbar menu and the action mode. In normal mode a PublicFolderFragment lists ten
 * fixed public folders and offers to recreate a missing one. In advanced mode an
 * ExtendedPageFragment browses from external storage up to "/", and the choice is saved in
 * preferences across starts. make builds fixtures, startOnPhone starts the app on tab 1, and rows,
 * header, assertHeaderShows and memory read or drive the screen. Further tests cover selection,
 * new folder dialogs, rename, delete and the write permission banner.
 */
package unnamed;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;

/** Tab 1: the phone's storage, in normal and advanced mode, as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStorageTest {
    // Under Robolectric the public folders (all made when asked for) lie apart from external storage
    final File pub = Environment.getExternalStoragePublicDirectory(null);
    /**
     * Advanced mode lists this folder; normal mode lists the public folders instead.
     */
    final File ext = Environment.getExternalStorageDirectory();

    /** Makes folders (names ending in /) and empty files under base. */
    static void make(File base, String... paths) throws Exception {
        // Parents are made first so nested paths such as "Music/Tree/sub/deep.txt" work; a
        // trailing slash makes the last part a folder, otherwise an empty file.
        for (String path : paths) {
            File file = new File(base, path);
            file.getParentFile().mkdirs();
            if (path.endsWith("/")) file.mkdirs(); else file.createNewFile();
        }
    }

    /** Starts the app and shows tab 1. */
    static MainActivity startOnPhone() {
        MainActivity activity = Sticks.start();
        ((View) activity.findViewById(R.id.tab1_title).getParent()).performClick();
        Sticks.idle();
        return activity;
    }

    /** The names the rows show, each followed by |. */
    static String rows(BaseFileFragment fragment) {
        StringBuilder names = new StringBuilder();
        // Each adapter row is read from its list_filename view; an empty list gives "".
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++)
            names.append(((TextView) Sticks.row(fragment, i).findViewById(R.id.list_filename)).getText()).append('|');
        return names.toString();
    }

    static void header(BaseFileFragment fragment, int id) {
        // Clicks any header view by id, such as the path or the select-all checkbox, and lets the
        // result settle.
        fragment.view.findViewById(id).performClick();
        Sticks.idle();
    }

    /** Tab 1's header: the path and the icon that the drawable was made from. */
    static void assertHeaderShows(MainActivity activity, String path, int icon) {
        View header = activity.tab1Fragment.view;
        assertEquals(path, ((TextView) header.findViewById(R.id.listheader_path)).getText().toString());
        ImageView returnIcon = (ImageView) header.findViewById(R.id.listheader_return_icon);
        // The drawable is matched by the resource it was made from, not by its pixels.
        assertEquals(icon, shadowOf(returnIcon.getDrawable()).getCreatedFromResId());
    }

    String memory(MainActivity activity) {
        // Built with the app's own formatSize, so only the text and values shown are checked, not
        // the size formatting.
        return activity.formatSize(ext.getFreeSpace()) + " free of " + activity.formatSize(ext.getTotalSpace());
    }

    /**
     * Ten roots in this order: Documents is row 2, Music row 5 and Podcasts row 8. The count also
     * gives "10 files" on select all.
     */
    static final String ROOTS = "Alarms|DCIM|Documents|Download|Movies|Music|Notifications|Pictures|Podcasts|Ringtones|";

    @Test
    public void normalModeListsTheRootsCreatesAMissingOneAndBrowses() throws Exception {
        // Folders A and b sit beside files B.txt and c.mp3; the listing interleaves upper and
        // lower case instead of sorting by character code.
        make(pub, "Music/b/", "Music/A/", "Music/c.mp3", "Music/B.txt", "Podcasts/p.mp3");
        MainActivity activity = startOnPhone();
        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        assertEquals(ROOTS, rows(phone));
        assertEquals(memory(activity), Sticks.text(activity, R.id.tab1_memory));

        // A deleted root is listed to be made again
        Sticks.tapCheckBox(phone, 8);
        Sticks.cab(activity, R.id.cab_delete);
        Sticks.answer(activity, "delete", null);
        assertFalse(new File(pub, "Podcasts").exists());
        // The missing root leaves its place, and a row to recreate it is appended last, at row 9.
        assertEquals(ROOTS.replace("Podcasts|", "") + "Create Podcasts folder|", rows(phone));
        Sticks.tapRow(phone, 9);
        assertTrue(new File(pub, "Podcasts").isDirectory());
        assertEquals(ROOTS, rows(phone));

        Sticks.tapRow(phone, 5);
        assertEquals("/Music/", Sticks.text(activity, R.id.listheader_path));
        assertEquals("A|b|B.txt|c.mp3|", rows(phone));
        // Row 1 is the empty folder b.
        Sticks.tapRow(phone, 1);
        assertEquals("/Music/b/", Sticks.text(activity, R.id.listheader_path));
        assertEquals("", rows(phone));
        // Back returns one level, to Music.
        activity.onBackPressed();
        assertEquals("A|b|B.txt|c.mp3|", rows(phone));
        // Tapping the path goes up one level, here from Music back to the root list.
        header(phone, R.id.listheader_path);
        assertEquals("/", Sticks.text(activity, R.id.listheader_path));
        assertEquals(ROOTS, rows(phone));
    }

    @Test
    public void advancedModeIsSavedAndBrowsesUpToTheFileSystemRoot() throws Exception {
        make(ext, "Docs/x/", "a.txt");
        MainActivity activity = startOnPhone();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Switching to advanced mode swaps tab 1's fragment, relabels the menu item and saves the
        // mode.
        Sticks.menu(activity, R.id.action_advanced);
        ExtendedPageFragment advanced = (ExtendedPageFragment) activity.tab1Fragment;
        assertTrue(advanced.isResumed());
        assertEquals("Normal", menu.findItem(R.id.action_advanced).getTitle().toString());
        assertTrue(activity.getSharedPreferences("nuofmPrefFile", Context.MODE_PRIVATE).getBoolean("advancedMode", false));
        // Only ext's own contents appear, since the public folders lie elsewhere under
        // Robolectric.
        assertEquals("Docs|a.txt|", rows(advanced));
        assertEquals(memory(activity), Sticks.text(activity, R.id.tab1_memory));
        assertHeaderShows(activity, ext.getPath(), R.drawable.ic_return);

        Sticks.tapRow(advanced, 0);
        assertEquals(new File(ext, "Docs").getPath(), Sticks.text(activity, R.id.listheader_path));
        assertEquals("x|", rows(advanced));
        // Each path tap goes up one level. For a path like "/a/b/Docs" the split gives "", "a",
        // "b" and "Docs", so three taps reach "/".
        int levels = new File(ext, "Docs").getPath().split("/").length - 1;
        for (int i = 0; i < levels; i++) header(advanced, R.id.listheader_path);
        assertEquals("/", Sticks.text(activity, R.id.listheader_path));
        // At "/" the first part of ext's path is among the rows.
        assertTrue(rows(advanced).contains("|" + ext.getPath().split("/")[1] + "|"));

        // A new start opens in advanced mode; the menu switches back
        activity = startOnPhone();
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(activity.tab1Fragment instanceof ExtendedPageFragment);
        assertHeaderShows(activity, ext.getPath(), R.drawable.ic_return);
        assertEquals("Normal", menu.findItem(R.id.action_advanced).getTitle().toString());
        Sticks.menu(activity, R.id.action_advanced);
        assertTrue(activity.tab1Fragment instanceof PublicFolderFragment && activity.tab1Fragment.isResumed());
        assertEquals("Advanced", menu.findItem(R.id.action_advanced).getTitle().toString());
        // The default of true makes this pass only if false was actually written.
        assertFalse(activity.getSharedPreferences("nuofmPrefFile", Context.MODE_PRIVATE).getBoolean("advancedMode", true));
    }

    @Test
    public void selectsAndSelectsAllWithoutEditingAtTheRoot() throws Exception {
        make(pub, "Music/b/", "Music/a.txt");
        MainActivity activity = startOnPhone();
        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        // Row 5 is the Music root; root folders can be selected but neither edited nor opened.
        Sticks.tapCheckBox(phone, 5);
        assertEquals("1 file", activity.actionMode.getTitle().toString());
        assertFalse(activity.actionMode.getMenu().findItem(R.id.cab_edit).isVisible());
        assertFalse(activity.actionMode.getMenu().findItem(R.id.cab_open).isVisible());
        // The header checkbox selects all ten roots; a second tap clears them and ends the action
        // mode.
        header(phone, R.id.listheader_checkbox);
        assertEquals("10 files", activity.actionMode.getTitle().toString());
        header(phone, R.id.listheader_checkbox);
        assertNull(activity.actionMode);

        // Inside Music, tapping a row selects it, and one entry there can be edited and opened.
        Sticks.tapRow(phone, 5);
        Sticks.tapRow(phone, 1);
        assertTrue(activity.actionMode.getMenu().findItem(R.id.cab_edit).isVisible());
        assertTrue(activity.actionMode.getMenu().findItem(R.id.cab_open).isVisible());
        Sticks.tapCheckBox(phone, 0);
        assertEquals("2 files", activity.actionMode.getTitle().toString());
        // With both rows selected, the header checkbox shows checked.
        assertTrue(((CheckBox) phone.view.findViewById(R.id.listheader_checkbox)).isChecked());
        Sticks.tapCheckBox(phone, 0);
        // Removing both selections ends the action mode.
        Sticks.tapRow(phone, 1);
        assertNull(activity.actionMode);

        // Advanced mode, at the top of external storage: editing allowed
        make(ext, "d/", "e.txt");
        Sticks.menu(activity, R.id.action_advanced);
        BaseFileFragment advanced = activity.tab1Fragment;
        Sticks.tapRow(advanced, 1);
        assertEquals("1 file", activity.actionMode.getTitle().toString());
        assertTrue(activity.actionMode.getMenu().findItem(R.id.cab_edit).isVisible());
        header(advanced, R.id.listheader_checkbox);
        assertEquals("2 files", activity.actionMode.getTitle().toString());
        header(advanced, R.id.listheader_checkbox);
        assertNull(activity.actionMode);
    }

    @Test
    public void newFolderAndTheNameDialogs() throws Exception {
        make(pub, "Music/Old/");
        MainActivity activity = startOnPhone();
        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        // At the root list there is no folder to add to, so only the no_dir notice appears.
        Sticks.menu(activity, R.id.action_add_dir);
        Sticks.answer(activity, "no_dir", null);
        assertNull(Sticks.dialog(activity, "create_dir"));

        Sticks.tapRow(phone, 5);
        Sticks.menu(activity, R.id.action_add_dir);
        Sticks.answer(activity, "create_dir", "New");
        assertTrue(new File(pub, "Music/New").isDirectory());
        // The new folder is listed at once.
        assertEquals("New|Old|", rows(phone));

        Sticks.menu(activity, R.id.action_add_dir);
        Sticks.answer(activity, "create_dir", "Old");
        // A name already in use is refused, and the name dialog reopens with the rejected name
        // filled in.
        Sticks.answer(activity, "existing_dir", null);
        assertEquals("Old", Sticks.dialogText(activity, "create_dir_text"));
        Sticks.answer(activity, "create_dir_text", "Older");
        assertTrue(new File(pub, "Music/Older").isDirectory());

        // An empty name and a 300-character name are both refused; the latter exceeds the
        // 255-character name limit of common file systems. Each refusal is cancelled from the
        // reopened name dialog.
        for (String refused : new String[] {"", new String(new char[300]).replace('\0', 'x')}) {
            Sticks.menu(activity, R.id.action_add_dir);
            Sticks.answer(activity, "create_dir", refused);
            Sticks.answer(activity, "invalid_dir_name", null);
            Sticks.press(activity, "create_dir_text", AlertDialog.BUTTON_NEGATIVE);
        }
        // Only Old, New and Older exist; neither refused name made a folder.
        assertEquals(3, new File(pub, "Music").list().length);
    }

    @Test
    public void renamesOneEntryAndDeletesTheSelection() throws Exception {
        // Music's rows are Tree, a.txt and keep.txt, so checkbox 1 below is a.txt.
        make(pub, "Music/Tree/sub/deep.txt", "Music/Tree/t.txt", "Music/a.txt", "Music/keep.txt");
        MainActivity activity = startOnPhone();
        PublicFolderFragment phone = (PublicFolderFragment) activity.tab1Fragment;
        Sticks.tapRow(phone, 5);
        Sticks.tapCheckBox(phone, 1);
        Sticks.cab(activity, R.id.cab_edit);
        Sticks.answer(activity, "edit", "z.txt");
        assertTrue(new File(pub, "Music/z.txt").isFile());
        assertFalse(new File(pub, "Music/a.txt").exists());
        assertEquals("Tree|keep.txt|z.txt|", rows(phone));
        // A rename ends the action mode.
        assertNull(activity.actionMode);

        // Rows are now Tree, keep.txt and z.txt; Tree is deleted with its subfolder and files.
        Sticks.tapCheckBox(phone, 0);
        Sticks.tapCheckBox(phone, 2);
        Sticks.cab(activity, R.id.cab_delete);
        Sticks.answer(activity, "delete", null);
        assertEquals("[keep.txt]", java.util.Arrays.toString(new File(pub, "Music").list()));
        assertEquals("keep.txt|", rows(phone));
        // The free-space line is refreshed after the delete.
        assertEquals(memory(activity), Sticks.text(activity, R.id.tab1_memory));
    }

    @Test
    public void asksForWritePermissionShowsTheDenialAndHidesItOnGrant() {
        MainActivity activity = Sticks.start();
        // Starting the app asks for write permission straight away.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // No rationale is shown before the first request.
        assertNull(Sticks.dialog(activity, "write_perm_diag"));
        String[] permissions = {WRITE_EXTERNAL_STORAGE};
        // A denial shows the banner, which stays until the permission is granted.
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        View banner = activity.findViewById(R.id.nowritepermission_view);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // With a rationale due, a tap explains and asks again; a resume while the denial shows does not
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        banner.performClick();
        Sticks.idle();
        // The left side is evaluated before the assignment, so this compares the old request with
        // a new one made by the tap.
        assertNotSame(asked, asked = shadowOf(activity).getLastRequestedPermission());
        Sticks.press(activity, "write_perm_diag", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Sticks.controller.pause().resume();
        Sticks.idle();
        // The same request as before means the resume made no new one.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNull(Sticks.dialog(activity, "write_perm_diag"));
        banner.performClick();
        Sticks.idle();
        asked = shadowOf(activity).getLastRequestedPermission();
        Sticks.answer(activity, "write_perm_diag", null);
        // Confirming the rationale dialog makes another request.
        assertNotSame(asked, asked = shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, banner.getVisibility());
        Sticks.controller.pause().resume();
        Sticks.idle();
        // Once granted, the banner is hidden and a resume asks nothing more.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
