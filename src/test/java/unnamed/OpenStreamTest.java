/*
 * Robolectric tests that drive MainActivity's open action on phone files and on files of a mounted
 * USB image. They check which intent is started, what the local HTTP server on port 8080 serves,
 * what is copied into the nuofm folder, and what playlist is written for the music player. mount
 * builds an image through Sticks, attaches it and leaves activity and usb set for the test body.
 * player and installSmp register fake apps with the shadow package manager, started and chosen
 * take the next started intent off the shadow queue, and fetch and serving probe the server over
 * loopback. stopServer runs after every test so that a server left over cannot answer the next
 * test's requests on the same port.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import standin.ShadowUsbStick;

/** Open, stream, cache and playlists; the music player's dialogs and broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbStick.class)
public class OpenStreamTest {
    /**
     * Stream URIs are expected as this base plus the file's path on the stick, so a.mka at the
     * stick root is expected at HTTP + "a.mka".
     */
    static final String HTTP = "http://localhost:8080/";
    /**
     * Cached copies and the generated playlist are expected under nuofm in this folder.
     */
    final File ext = Environment.getExternalStorageDirectory();
    MainActivity activity;
    /**
     * Tab 0's fragment, set by mount; tapRow indexes its rows in the order they are shown.
     */
    BaseFileFragment usb;

    @After
    public void stopServer() {
        // activity is still null when a test fails before starting it, and httpServer is null when
        // nothing was streamed.
        if (activity != null && activity.httpServer != null) activity.httpServer.stop();
    }

    /** A FAT32 stick with the given files of random bytes (name:size) and the commands after, mounted. */
    void mount(String files, String setup) throws Exception {
        // Starting from "true" lets every file add its commands with a leading " && ". For
        // "a.mka:5000" that gives "true && head -c 5000 /dev/urandom > a.mka && mcopy -i s.img
        // a.mka ::/", so a non-empty setup must itself begin with " && ".
        String make = "true";
        for (String file : files.split(" ")) {
            // An entry without a colon has no f[1] and throws ArrayIndexOutOfBoundsException.
            String[] f = file.split(":");
            make += " && head -c " + f[1] + " /dev/urandom > " + f[0] + " && mcopy -i s.img " + f[0] + " ::/";
        }
        // bytes later reads files of these names from Sticks.DIR as the expected content.
        mount(Sticks.fat32("s.img", make + setup));
    }

    void mount(File image) throws Exception {
        activity = Sticks.start();
        Sticks.connect(activity, true, image);
        // The cast holds only if tab 0 is a BaseFileFragment once the stick is connected.
        usb = (BaseFileFragment) activity.tab0Fragment;
    }

    /** Another app that views this data and type. */
    void player(Uri uri, String type) {
        // Only a VIEW intent with exactly this URI and type resolves to the fake player, so each
        // streamed file needs its own call.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type),
                ShadowResolveInfo.newResolveInfo("Player", "some.player", "some.player.Play"));
    }

    static void installSmp(Context context, String name) {
        // A bare PackageInfo is enough for a lookup by package name to find the app; the tests
        // install both the plain and the .free name.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    Intent started() {
        // Each call consumes one intent from the shadow queue, so a second call sees the next
        // start; a chooser here fails the action check.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /** The intent inside a chooser titled cab_open_chooser. */
    Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** GETs a path of the local server over loopback; checks the status and the MIME type. */
    static byte[] fetch(String path, int status, String type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(HTTP + path).openConnection();
        // getResponseCode sends the request; a status other than the expected one fails before any
        // body is read.
        assertEquals(status, connection.getResponseCode());
        // Passing null skips the MIME check, as for mp3 files and for 404 answers.
        if (type != null) assertEquals(type, connection.getContentType());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For an error status HttpURLConnection's getInputStream throws, so the body is read from
        // the error stream instead.
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(new File(Sticks.DIR, name).toPath());
    }

    static boolean serving() throws IOException {
        try {
            new URL(HTTP).openConnection().getInputStream().close();
        } catch (ConnectException e) {
            return false;
        } catch (IOException e) {
            // 404: something answers
        }
        return true;
    }

    @Test
    public void opensAPhoneFileByItsFileUri() throws Exception {
        // The file lies in the public Music folder, which is row 5 of tab 1's root list.
        File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "a.mka");
        song.getParentFile().mkdirs();
        song.createNewFile();
        activity = PhoneStorageTest.startOnPhone();
        player(Uri.fromFile(song), "audio/x-matroska");
        // Row 5 opens Music, then row 0 selects a.mka, the only entry there.
        Sticks.tapRow(activity.tab1Fragment, 5);
        Sticks.tapRow(activity.tab1Fragment, 0);
        Sticks.cab(activity, R.id.cab_open);
        Intent open = started();
        assertEquals(Uri.fromFile(song), open.getData());
        assertEquals("audio/x-matroska", open.getType());
        // A phone file is passed by its file URI, so no server is started.
        assertNull(activity.httpServer);
    }

    @Test
    public void opensAPhoneFileThatNoAppHandlesThroughTheChooser() throws Exception {
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "notes.qqz");
        notes.getParentFile().mkdirs();
        notes.createNewFile();
        activity = PhoneStorageTest.startOnPhone();
        // Row 2 of the root list is Documents.
        Sticks.tapRow(activity.tab1Fragment, 2);
        Sticks.tapRow(activity.tab1Fragment, 0);
        Sticks.cab(activity, R.id.cab_open);
        // A phone file needs no caching dialog; with no app registered for it, the open goes
        // through the chooser.
        assertNull(Sticks.dialog(activity, "file_caching"));
        assertEquals(Uri.fromFile(notes), chosen().getData());
    }

    @Test
    public void streamsAUsbFileToItsPlayerAndStopsTheFormerServer() throws Exception {
        mount("a.mka:5000 b.mka:3000", "");
        player(Uri.parse(HTTP + "a.mka"), "audio/x-matroska");
        player(Uri.parse(HTTP + "b.mka"), "audio/x-matroska");
        Sticks.tapRow(usb, 0);
        Sticks.cab(activity, R.id.cab_open);
        assertEquals(Uri.parse(HTTP + "a.mka"), started().getData());
        // The server returns the stick's bytes unchanged, with a MIME type taken from the .mka
        // extension.
        assertArrayEquals(bytes("a.mka"), fetch("a.mka", 200, "audio/x-matroska"));

        // Row 0 is tapped again to deselect a.mka before b.mka is selected.
        Sticks.tapRow(usb, 0);
        Sticks.tapRow(usb, 1);
        Sticks.cab(activity, R.id.cab_open);
        assertEquals(Uri.parse(HTTP + "b.mka"), started().getData());
        assertArrayEquals(bytes("b.mka"), fetch("b.mka", 200, "audio/x-matroska"));
        // The port still answers but a.mka now gets 404: only the file opened last is served.
        fetch("a.mka", 404, null);
    }

    @Test
    public void cachesAUsbFileWithoutAPlayerElseReportsWhy() throws Exception {
        // On NTFS: a file of 512 TiB (sparse) is larger than the phone's free space
        mount(Sticks.ntfs("n.img", "head -c 5000 /dev/urandom > a.mkv && head -c 10000 /dev/urandom > bad.bin"
                + " && ntfscp n.img a.mkv a.mkv && ntfscp n.img bad.bin bad.bin && python3 -c \"import ctypes as c,ctypes.util as u\n"
                + "n=c.CDLL(u.find_library('ntfs-3g'));p=c.c_void_p\n"
                + "for f in 'ntfs_mount','ntfs_pathname_to_inode','ntfs_create','ntfs_attr_open':getattr(n,f).restype=p\n"
                + "v=p(n.ntfs_mount(b'n.img',0));d=p(n.ntfs_pathname_to_inode(v,None,b'/'))\n"
                + "i=p(n.ntfs_create(d,0,'huge.mkv'.encode('utf-16-le'),8,0o100000))\n"
                + "a=p(n.ntfs_attr_open(i,0x80,p(c.addressof(c.c_uint16.in_dll(n,'AT_UNNAMED'))),0))\n"
                + "n.ntfs_attr_truncate(a,c.c_int64(1<<49));n.ntfs_attr_close(a)\n"
                + "n.ntfs_inode_close(i);n.ntfs_inode_close(d);n.ntfs_umount(v,0)\""));
        File cached = new File(ext, "nuofm/a.mkv");
        // No player is registered for a.mkv, so opening it asks to cache a copy first.
        Sticks.tapRow(usb, 0);
        Sticks.cab(activity, R.id.cab_open);
        Sticks.answer(activity, "file_caching", null);
        assertArrayEquals(bytes("a.mkv"), Files.readAllBytes(cached.toPath()));
        Intent open = chosen();
        assertEquals(Uri.fromFile(cached), open.getData());
        // The cached copy is offered through the chooser by file URI, with the type taken from the
        // .mkv extension.
        assertEquals("video/x-matroska", open.getType());

        // Rows are a.mkv, bad.bin and huge.mkv, so this deselects a.mkv and selects huge.mkv.
        Sticks.tapRow(usb, 0);
        Sticks.tapRow(usb, 2);
        Sticks.cab(activity, R.id.cab_open);
        Sticks.answer(activity, "file_caching", null);
        assertNotNull(Sticks.dialog(activity, "file_caching_toobig_error"));
        // When the file is too large, no partial copy is left behind.
        assertFalse(new File(ext, "nuofm/huge.mkv").exists());

        // The second cluster of bad.bin fails to read (a medium error): the copy breaks off
        ShadowUsbStick.badBlocks.add(Long.parseLong(Sticks.sh("python3 -c \"print(open('n.img','rb').read()"
                + ".find(open('bad.bin','rb').read()[5000:5512])//512)\"").trim()));
        // Deselects huge.mkv and selects bad.bin.
        Sticks.tapRow(usb, 2);
        Sticks.tapRow(usb, 1);
        Sticks.cab(activity, R.id.cab_open);
        Sticks.answer(activity, "file_caching", null);
        assertNotNull(Sticks.dialog(activity, "file_caching_unknown_error"));
        // A copy that breaks off is removed, not left half written.
        assertFalse(new File(ext, "nuofm/bad.bin").exists());
    }

    @Test
    public void sendsTheSelectionAndStickPlaylistsToTheMusicPlayer() throws Exception {
        // Rows are a.mp3, b.mp3, c.mp3, p.m3u and q.m3u8. p.m3u has CRLF line ends, a blank line
        // and a name missing from the stick; q.m3u8 is extended M3U.
        mount("a.mp3:3000 b.mp3:2500 c.mp3:1200", " && printf 'c.mp3\\r\\n\\r\\nnone.mp3\\r\\n' > p.m3u"
                + " && printf '#EXTM3U\\n#EXTINF:12,Song B\\nb.mp3\\n' > q.m3u8 && mcopy -i s.img p.m3u q.m3u8 ::/");
        // The playlist the app writes for the music player; it is overwritten on each open.
        File list = new File(ext, "nuofm/nuofm2smp.m3u8");
        // Without the player: the install links
        Sticks.tapRow(usb, 4);
        // Row 4, q.m3u8, is selected.
        Sticks.cab(activity, R.id.cab_open);
        Sticks.answer(activity, "smp_error", null);
        // Item 0 of the install list leads to the free edition's store page.
        shadowOf(Sticks.dialog(activity, "smp_install")).clickOnItem(0);
        assertEquals("market://details?id=com.renvavia.simplemusicplayer.free", chosen().getDataString());
        assertFalse(list.exists());

        installSmp(activity, "com.renvavia.simplemusicplayer");
        // q.m3u8 is still selected, so after the install the same open succeeds.
        Sticks.cab(activity, R.id.cab_open);
        Intent open = chosen();
        assertEquals(Uri.fromFile(list), open.getData());
        assertEquals("application/x-mpegURL", open.getType());
        // The #EXTINF line is kept as written; only the relative entry is replaced by its URL on
        // the local server.
        assertEquals("#EXTM3U\n#EXTINF:12,Song B\n" + HTTP + "b.mp3\n", new String(Files.readAllBytes(list.toPath()), "UTF-8"));
        assertArrayEquals(bytes("b.mp3"), fetch("b.mp3", 200, null));

        // Deselects q.m3u8, then selects a.mp3 and p.m3u.
        Sticks.tapRow(usb, 4);
        Sticks.tapRow(usb, 0);
        Sticks.tapRow(usb, 3);
        assertTrue(activity.actionMode.getMenu().findItem(R.id.cab_open).isVisible());
        Sticks.cab(activity, R.id.cab_open);
        assertEquals(Uri.fromFile(list), chosen().getData());
        // a.mp3, selected directly, gets duration -1 and its file name as title. p.m3u's c.mp3
        // gets -1 and the title "c" without extension. The blank line is dropped, and none.mp3,
        // absent from the stick, gets -2.
        assertEquals("#EXTM3U\n#EXTINF:-1,a.mp3\n" + HTTP + "a.mp3\n#EXTINF:-1,c\n" + HTTP + "c.mp3\n#EXTINF:-2,none\n" + HTTP + "none.mp3\n",
                new String(Files.readAllBytes(list.toPath()), "UTF-8"));
        assertArrayEquals(bytes("a.mp3"), fetch("a.mp3", 200, null));
        assertArrayEquals(bytes("c.mp3"), fetch("c.mp3", 200, null));
        // A playlist entry that names no file on the stick is listed but answers 404.
        fetch("none.mp3", 404, null);
    }

    @Test
    public void skipsMalformedStickPlaylistsAndReadsOddLines() throws Exception {
        // q: a line left over, r: a comment in an info slot, s: a space and no comma, t: a dot in the folder only
        mount("a.mp3:3000 b.mp3:2500", " && printf '#EXTM3U\n#PLAYLIST:x\n#EXTINF:5,A\na.mp3\n' > q.m3u8"
                + " && printf '#EXTM3U\n#EXTINF:5,A\na.mp3\n#EXTGRP:x\nb.mp3\n' > r.m3u8"
                + " && printf '#EXTM3U\n#EXTINF: 7,B\nb.mp3\n#EXTINF:9\na.mp3\n' > s.m3u8 && printf 'Music.old/a\n' > t.m3u"
                + " && mcopy -i s.img q.m3u8 r.m3u8 s.m3u8 t.m3u ::/");
        // activity was set by mount, so the player is installed into the running app before the
        // open.
        installSmp(activity, "com.renvavia.simplemusicplayer");
        // Rows 2 to 5 are q.m3u8, r.m3u8, s.m3u8 and t.m3u; rows 0 and 1 are the mp3 files.
        for (int row = 2; row < 6; row++) Sticks.tapRow(usb, row);
        Sticks.cab(activity, R.id.cab_open);
        File list = new File(ext, "nuofm/nuofm2smp.m3u8");
        assertEquals(Uri.fromFile(list), chosen().getData());
        // Nothing comes from q or r, so they are skipped whole. In s, "#EXTINF: 7,B" is written as
        // "7,B", while "#EXTINF:9" with no comma becomes the title of a.mp3 with -1. t's missing
        // Music.old/a gets -2 and the title "a".
        assertEquals("#EXTM3U\n#EXTINF:7,B\n" + HTTP + "b.mp3\n#EXTINF:-1,#EXTINF:9\n" + HTTP + "a.mp3\n#EXTINF:-2,a\n" + HTTP + "Music.old/a\n",
                new String(Files.readAllBytes(list.toPath()), "UTF-8"));
    }

    @Test
    public void warnsOnceWhenTheMusicPlayerIsMissingAndOffersItInTheMenu() throws Exception {
        activity = Sticks.start();
        // With no player installed, a start shows the warning.
        AlertDialog warning = Sticks.dialog(activity, "smp_not_installed");
        // Ticks the box that stops the warning from showing again.
        warning.findViewById(R.id.smp_not_installed_check_box).performClick();
        Sticks.answer(activity, "smp_not_installed", null);
        assertNotNull(Sticks.dialog(activity, "smp_install"));
        // The tick is kept in the preference file, so it holds across starts.
        assertTrue(activity.getSharedPreferences("nuofmPrefFile", Context.MODE_PRIVATE).getBoolean("smpNotInstalledDoNoShow", false));
        activity = Sticks.start();
        assertNull(Sticks.dialog(activity, "smp_not_installed"));

        // The install entry stays in the toolbar menu after the warning is turned off.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_smp_install).isVisible());
        Sticks.menu(activity, R.id.action_smp_install);
        Sticks.answer(activity, "smp_menu_install", null);
        assertNotNull(Sticks.dialog(activity, "smp_install"));

        // The free edition also counts as installed, so the next start hides the menu entry.
        installSmp(activity, "com.renvavia.simplemusicplayer.free");
        activity = Sticks.start();
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_smp_install).isVisible());
    }

    @Test
    public void followsThePlayersBroadcasts() throws Exception {
        mount("a.mka:2000", "");
        player(Uri.parse(HTTP + "a.mka"), "audio/x-matroska");
        // The player banner lives in tab 0's fragment view.
        View smp = usb.view.findViewById(R.id.smp_view);
        Sticks.tapRow(usb, 0);
        Sticks.cab(activity, R.id.cab_open);
        // Opening a.mka streams it, so the server answers.
        assertTrue(serving());
        // Back from the player with nothing kept: the server stops
        Sticks.controller.pause().resume();
        assertFalse(serving());

        Sticks.cab(activity, R.id.cab_open);
        // USB_KEEP marks the file system to be kept open and shows the banner, so the next pause
        // and resume leave the server running.
        activity.sendBroadcast(new Intent("com.renvavia.simplemusicplayer.USB_KEEP"));
        // The broadcast reaches its receiver only once the main looper runs.
        Sticks.idle();
        assertTrue(activity.keepFsOpen);
        assertEquals(View.VISIBLE, smp.getVisibility());
        Sticks.controller.pause().resume();
        assertTrue(serving());
        // USB_PL_DELETED undoes the keep and stops the server at once, without a lifecycle change.
        activity.sendBroadcast(new Intent("com.renvavia.simplemusicplayer.USB_PL_DELETED"));
        Sticks.idle();
        assertFalse(activity.keepFsOpen);
        assertEquals(View.GONE, smp.getVisibility());
        assertFalse(serving());

        activity.sendBroadcast(new Intent("com.renvavia.simplemusicplayer.USB_KEEP"));
        Sticks.idle();
        ((ViewGroup) smp).getChildAt(0).performClick();
        Sticks.idle();
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals("com.renvavia.nexususbotgfilemanager.USB_LOSS", sent.get(sent.size() - 1).getAction());
        assertEquals(View.GONE, smp.getVisibility());
    }
}
