/*
 * Checks a BlockDevice on a shadowed FAT32 stick: the single LUN's geometry, failed reads past the
 * end or across a bad block, and good reads and writes afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.ShadowUsbStick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbStick.class)
public class BlockDeviceTest {

    @Test
    public void failedCswAndShortReadsFailAndTheTransportStaysInStep() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        BlockDevice stick = new BlockDevice(usbManager, ShadowUsbStick.plugIn(context, true, Sticks.fat32("bd.img", "")));
        assertTrue(stick.open());
        List<LunInfo> luns = stick.getLuns();
        assertEquals(1, luns.size());
        // 163840 blocks of 512 bytes make 80 MiB, so block 163839 is the last one.
        assertEquals(163840, luns.get(0).blockCount);
        assertEquals(512, luns.get(0).blockSize);

        // Past the last block: no data, a failed CSW
        assertFalse(stick.readBlocks(new byte[1024], 163839, 2));
        // Medium errors: data ends with a short packet, or on a 16 KiB boundary (a stall)
        ShadowUsbStick.badBlocks.add(40L);
        // Both reads span bad block 40. From block 20 it lies 10 KiB in, which gives the short
        // packet. From block 8 it lies exactly 16 KiB in, which gives the stall.
        assertFalse(stick.readBlocks(new byte[64 * 512], 20, 64));
        assertFalse(stick.readBlocks(new byte[64 * 512], 8, 64));

        // Byte 511 of block 0 is the second boot-sector signature byte.
        byte[] boot = new byte[512];
        assertTrue(stick.readBlocks(boot, 0, 1));
        assertEquals((byte) 0xAA, boot[511]);
        byte[] data = new byte[40000];
        data[39999] = 7;
        assertTrue(stick.writeBlocks(data, 1000, 79));
        byte[] back = new byte[40000];
        assertTrue(stick.readBlocks(back, 1000, 79));
        assertEquals(7, back[39999]);
    }
}
