/*
 * All of the Bulk-Only state is static, so only one stick is modelled at a time, and plugIn resets
 * that state for each test.
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB stick on the OTG cable: a Robolectric shadow of UsbDeviceConnection that
 * answers the Bulk-Only Transport (CBW in, data, CSW out) and the SCSI commands that BlockDevice
 * sends, from one image file per LUN with 512-byte blocks. Reads and writes go to the image files.
 * Register it with @Config(shadows = ShadowUsbStick.class) and plug a stick in with plugIn.
 * Blocks listed in badBlocks answer like a medium error: the data before them, then a failed CSW.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbStick {
    static final int BLOCK = 512;
    static RandomAccessFile[] luns = new RandomAccessFile[0];
    public static final Set<Long> badBlocks = new HashSet<Long>();

    // Bulk-Only Transport state of the one stick
    static boolean expectCbw = true;
    static byte[] csw;
    static byte[] dataIn;
    static int dataInPosition;
    static int dataOutRemaining;
    static long writeOffset;
    static int writeLun;
    static int residue;
    static int status;
    static int senseKey;

    /**
     * Lists a mass-storage device (class 8, subclass 6, protocol 0x50, bulk IN 0x81 and OUT 0x02)
     * whose LUNs are the given images, with or without the app's USB permission.
     */
    public static UsbDevice plugIn(Context context, boolean permission, File... images) throws IOException {
        luns = new RandomAccessFile[images.length];
        for (int i = 0; i < images.length; i++) luns[i] = new RandomAccessFile(images[i], "rw");
        badBlocks.clear();
        expectCbw = true;
        UsbInterface storage = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        storage.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "Stick", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {storage});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in",
                "USB stick", "1.00", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static void unplug(Context context, UsbDevice device) throws IOException {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        for (RandomAccessFile lun : luns) lun.close();
        luns = new RandomAccessFile[0];
    }

    /**
     * Always returns true in this stub, whereas on Android the claim can fail and return false.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    /**
     * Always returns true here, while the Android call can return false on failure.
     */
    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * The timeout is ignored. Only GET MAX LUN returns data; every other request returns 0 and has
     * no effect, whereas a real device answers or fails each request on its own.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (requestType == 0xA1 && request == 0xFE && length >= 1) {
            // GET MAX LUN
            buffer[0] = (byte) (luns.length - 1);
            return 1;
        }
        // CLEAR_FEATURE(ENDPOINT_HALT) and the rest: accepted, no data
        return 0;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout is ignored and each call returns at once from the image files, whereas the
     * Android call waits up to timeout milliseconds for the device.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            return endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? out(buffer, offset, length) : in(buffer, offset, length);
        } catch (IOException e) {
            return -1;
        }
    }

    static int out(byte[] buffer, int offset, int length) throws IOException {
        if (expectCbw) {
            if (length != 31 || readIntLE(buffer, offset) != 0x43425355) return -1;
            expectCbw = false;
            command(buffer, offset);
            return length;
        }
        if (dataOutRemaining == 0) return -1;
        int count = Math.min(length, dataOutRemaining);
        if (status == 0) {
            luns[writeLun].seek(writeOffset);
            luns[writeLun].write(buffer, offset, count);
            writeOffset += count;
        }
        dataOutRemaining -= count;
        residue = dataOutRemaining;
        return count;
    }

    static int in(byte[] buffer, int offset, int length) {
        if (dataIn != null) {
            if (dataInPosition < dataIn.length) {
                int count = Math.min(length, dataIn.length - dataInPosition);
                System.arraycopy(dataIn, dataInPosition, buffer, offset, count);
                dataInPosition += count;
                // a short packet, or all that was asked for, ends the data phase
                if (count < length || residue == 0 && dataInPosition == dataIn.length) dataIn = null;
                return count;
            }
            // the data ran out on a packet boundary: the endpoint stalls to end the phase
            dataIn = null;
            return -1;
        }
        if (expectCbw || length < 13) return -1;
        putIntLE(csw, 8, residue);
        csw[12] = (byte) status;
        System.arraycopy(csw, 0, buffer, offset, 13);
        expectCbw = true;
        return 13;
    }

    /**
     * Decodes one CBW and its SCSI command, and sets up the data phase and the CSW.
     */
    static void command(byte[] cbw, int offset) throws IOException {
        int transferLength = readIntLE(cbw, offset + 8);
        int lun = cbw[offset + 13] & 0x0F;
        byte[] cdb = new byte[16];
        System.arraycopy(cbw, offset + 15, cdb, 0, 16);
        csw = new byte[13];
        putIntLE(csw, 0, 0x53425355);
        System.arraycopy(cbw, offset + 4, csw, 4, 4);
        dataIn = null;
        dataInPosition = 0;
        dataOutRemaining = 0;
        status = 0;
        byte[] reply = new byte[0];
        boolean known = lun < luns.length;
        long blocks = known ? luns[lun].length() / BLOCK : 0;
        switch (known ? cdb[0] & 0xFF : -1) {
            case 0x00: // TEST UNIT READY
                break;
            case 0x03: // REQUEST SENSE
                reply = new byte[18];
                reply[0] = 0x70;
                reply[2] = (byte) senseKey;
                reply[7] = 10;
                senseKey = 0;
                break;
            case 0x12: // INQUIRY
                reply = new byte[36];
                reply[1] = (byte) 0x80;
                reply[2] = 2;
                reply[3] = 2;
                reply[4] = 31;
                System.arraycopy("Standin USB stick       1.00".getBytes("US-ASCII"), 0, reply, 8, 28);
                break;
            case 0x25: // READ CAPACITY(10)
                reply = new byte[8];
                putIntBE(reply, 0, (int) (blocks - 1));
                putIntBE(reply, 4, BLOCK);
                break;
            case 0x28: { // READ(10)
                long lba = readIntBE(cdb, 2) & 0xFFFFFFFFL;
                int count = ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
                if (lba + count > blocks) {
                    fail(5); // ILLEGAL REQUEST: LBA out of range
                    break;
                }
                int good = 0;
                while (good < count && !badBlocks.contains(lba + good)) good++;
                reply = new byte[good * BLOCK];
                luns[lun].seek(lba * BLOCK);
                luns[lun].readFully(reply);
                if (good < count) fail(3); // MEDIUM ERROR
                break;
            }
            case 0x2A: { // WRITE(10)
                long lba = readIntBE(cdb, 2) & 0xFFFFFFFFL;
                int count = ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
                dataOutRemaining = transferLength;
                writeLun = lun;
                writeOffset = lba * BLOCK;
                if (lba + count > blocks) fail(5);
                residue = transferLength;
                return;
            }
            default:
                fail(5);
        }
        if ((cbw[offset + 12] & 0x80) != 0 && transferLength > 0) {
            dataIn = reply.length > transferLength ? java.util.Arrays.copyOf(reply, transferLength) : reply;
            residue = transferLength - dataIn.length;
        } else {
            residue = transferLength;
        }
    }

    static void fail(int key) {
        status = 1;
        senseKey = key;
    }

    static int readIntLE(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    static int readIntBE(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    static void putIntLE(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
        b[o + 2] = (byte) (v >> 16);
        b[o + 3] = (byte) (v >> 24);
    }

    static void putIntBE(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 24);
        b[o + 1] = (byte) (v >> 16);
        b[o + 2] = (byte) (v >> 8);
        b[o + 3] = (byte) v;
    }
}
