/*
 * Exercises FAT32 edge cases, each on an image built for it: a chain crossing FAT sectors, a FAT
 * sector that cannot be read, a volume with a single FAT, directory entries that spill into a new
 * cluster, and short-name aliases sharing one stem. Several tests call Fat32FileSystem directly,
 * in the order a copy uses: beginTransfer, then createTargetFile or createTargetFolder, then
 * writeChunk. The rest act through the UI. Results are read back from the image with mtools, and
 * most tests also run Sticks.fsck.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.ShadowUsbStick;

/**
 * The FAT32 faults that were mended, each on an image that shows it, checked with mtools and
 * fsck.fat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbStick.class)
public class FatSlipTest {
    MainActivity activity;
    /**
     * The stick's Fat32FileSystem, taken from tab 0 by mount so tests can call its transfer
     * methods directly.
     */
    Fat32FileSystem model;

    void mount(File image) throws Exception {
        activity = Sticks.start();
        Sticks.connect(activity, true, image);
        model = (Fat32FileSystem) ((Fat32ListFragment) activity.tab0Fragment).model;
    }

    @Test
    public void chainEndingOnTheFirstEntryOfAFatBlock() throws Exception {
        mount(Sticks.fat32("chain.img", ""));
        // clusters 3 to 128: the last one is the first entry of the second FAT block
        byte[] data = new byte[126 * 1024];
        // Each 1024-byte slice gets its own value, 1 for the first up to 126 for the last, so a
        // cluster written to the wrong place shows in the compare.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i / 1024 + 1);
        // 126 clusters from cluster 3 end at cluster 128; a 512-byte FAT sector holds 128
        // four-byte entries, 0 to 127, so 128 is the first entry of the next sector.
        model.beginTransfer();
        assertEquals(FileOpResult.NO_ERROR, model.createTargetFile("chain.bin", data.length));
        byte[] cluster = new byte[1024];
        // Each writeChunk takes one full 1024-byte chunk and must report all 1024 bytes written.
        for (int offset = 0; offset < data.length; offset += 1024) {
            System.arraycopy(data, offset, cluster, 0, 1024);
            assertEquals(1024, model.writeChunk(cluster, 1024));
        }
        // mcopy copies the file off the image so its bytes can be compared.
        Sticks.sh("mcopy -o -i chain.img ::/chain.bin out.bin");
        assertArrayEquals(data, Files.readAllBytes(new File(Sticks.DIR, "out.bin").toPath()));
        Sticks.fsck("chain.img");
    }

    @Test
    public void failedFatReadDuringADeleteLeavesThatFatBlockAlone() throws Exception {
        // big.bin takes clusters 3 to 202; its chain goes on in the second FAT block, LBA 33
        mount(Sticks.fat32("unread.img", "head -c 204800 /dev/zero > big.bin && mcopy -i unread.img big.bin ::/"));
        File image = new File(Sticks.DIR, "unread.img");
        // Sector 33's bytes are saved before ShadowUsbStick marks the sector unreadable.
        byte[] fat = Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 33 * 512, 34 * 512);
        ShadowUsbStick.badBlocks.add(33L);
        // Deleting big.bin must free the part of its chain held in sector 33; that read fails, yet
        // a new folder is still made and sector 33 is left byte for byte as it was.
        Sticks.tapRow((Fat32ListFragment) activity.tab0Fragment, 0);
        Sticks.cab(activity, R.id.cab_delete);
        Sticks.answer(activity, "delete", null);
        Sticks.menu(activity, R.id.action_add_dir);
        Sticks.answer(activity, "create_dir", "New");
        assertTrue(Sticks.sh("mdir -b -i unread.img ::/").contains("::/New/"));
        assertArrayEquals(fat, Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 33 * 512, 34 * 512));
    }

    @Test
    public void volumeWithOneFat() throws Exception {
        // The folder must exist before the shell runs in it.
        Sticks.DIR.mkdirs();
        // mkfs.fat builds this image directly: FAT32, two sectors per cluster and a single FAT (-f
        // 1).
        Sticks.sh("rm -f one.img && mkfs.fat -F 32 -s 2 -f 1 -C one.img 81920 >/dev/null && echo hello > a.txt"
                + " && mcopy -i one.img a.txt ::/");
        mount(new File(Sticks.DIR, "one.img"));
        // a chain over three FAT blocks, each written back when the next is loaded
        model.beginTransfer();
        // 300 clusters cannot fit in two sectors of 128 entries each (256), so the chain's entries
        // spread over at least three FAT sectors.
        assertEquals(FileOpResult.NO_ERROR, model.createTargetFile("big.bin", 300 * 1024));
        for (int i = 0; i < 300; i++) assertEquals(1024, model.writeChunk(new byte[1024], 1024));
        // a.txt must still read back, so writing FAT sectors back to the one FAT damaged neither
        // its chain nor the root.
        assertEquals("hello\n", Sticks.sh("mtype -i one.img ::/a.txt"));
        Sticks.fsck("one.img");
    }

    @Test
    public void longNameThatGoesIntoANewDirectoryCluster() throws Exception {
        // 30 of the root cluster's 32 slots are taken; the name needs 3
        mount(Sticks.fat32("full.img", "mkdir -p full && cd full && rm -f * && for i in $(seq 1 30); do echo $i > F$i; done"
                + " && mcopy -i ../full.img F* ::/"));
        // A 1024-byte cluster holds 32 entries of 32 bytes; the 18-character name needs two
        // long-name entries of 13 characters each plus its short entry, so with two slots left the
        // directory must grow by a cluster.
        Sticks.menu(activity, R.id.action_add_dir);
        Sticks.answer(activity, "create_dir", "A long folder name");
        assertTrue(Sticks.sh("mdir -b -i full.img ::/").contains("::/A long folder name/"));
        Sticks.fsck("full.img");
    }

    @Test
    public void copiedLongNamesWithTheSameFirstSixLetters() throws Exception {
        mount(Sticks.fat32("alias.img", ""));
        // the destination's calls of CopyTask: folders, a folder with files, and back up
        model.beginTransfer();
        // Four long names starting "Holiday" in the root must get the aliases HOLIDA~1 to
        // HOLIDA~4.
        assertEquals(FileOpResult.NO_ERROR, model.createTargetFolder("Holiday pictures"));
        assertEquals(FileOpResult.NO_ERROR, model.createTargetFolder("Holiday plans"));
        assertEquals(FileOpResult.NO_ERROR, model.createTargetFolder("Holiday videos"));
        // enterTargetFolder moves into the folder created last, Holiday videos, as the listing
        // below shows; leaveTargetFolder returns to the root.
        model.enterTargetFolder();
        assertEquals(FileOpResult.NO_ERROR, model.createTargetFile("Holiday video 1.mp4", 0));
        assertEquals(FileOpResult.NO_ERROR, model.createTargetFile("Holiday video 2.mp4", 0));
        model.leaveTargetFolder();
        assertEquals(FileOpResult.NO_ERROR, model.createTargetFolder("Holiday journeys"));
        model.endTransfer();

        String root = Sticks.sh("mdir -i alias.img ::/");
        // Aliases are counted per directory: the two files in Holiday videos start again at ~1.
        for (int tail = 1; tail <= 4; tail++) assertTrue(root.contains("HOLIDA~" + tail));
        String videos = Sticks.sh("mdir -i alias.img '::/Holiday videos'");
        assertTrue(videos.contains("HOLIDA~1 MP4") && videos.contains("HOLIDA~2 MP4"));
        Sticks.fsck("alias.img");
    }

    @Test
    public void renameAndDeleteOfLongNamesThatStartInThePreviousCluster() throws Exception {
        String a = "A long file name that spans two clusters.txt";
        String b = "B long file name that spans two clusters.txt";
        // 29 files, the 44-character A name (four long-name entries and a short one), 28 more
        // files, then B, are laid out so that each long name starts in one cluster and ends in the
        // next.
        mount(Sticks.fat32("span.img", "mkdir -p span && cd span && rm -f * && for i in $(seq 1 29); do echo $i > F$i; done"
                + " && for i in $(seq 1 28); do echo $i > G$i; done && echo a > '" + a + "' && echo b > '" + b + "'"
                + " && mcopy -i ../span.img F* ::/ && mcopy -i ../span.img A* ::/ && mcopy -i ../span.img G* ::/"
                + " && mcopy -i ../span.img B* ::/"));
        Fat32ListFragment usb = (Fat32ListFragment) activity.tab0Fragment;
        // indexOfName finds each file's row; A is renamed and B deleted, and neither old long name
        // may stay on the image.
        Sticks.tapRow(usb, model.indexOfName(a));
        Sticks.cab(activity, R.id.cab_edit);
        Sticks.answer(activity, "edit", "Renamed.txt");
        Sticks.tapRow(usb, model.indexOfName(b));
        Sticks.cab(activity, R.id.cab_delete);
        Sticks.answer(activity, "delete", null);

        String root = Sticks.sh("mdir -b -i span.img ::/");
        assertTrue(root.contains("::/Renamed.txt"));
        assertFalse(root.contains("long file name"));
        Sticks.fsck("span.img");
    }
}
