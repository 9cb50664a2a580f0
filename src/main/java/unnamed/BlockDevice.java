package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * USB mass-storage driver: SCSI commands over the Bulk-Only Transport. Each command is a 31-byte
 * CBW sent on the bulk OUT endpoint, an optional data phase, and a 13-byte CSW read on the bulk IN
 * endpoint. LBAs are absolute on the selected LUN. Transfers are synchronized, since the UI
 * thread, the tasks and the HTTP server use the device at once.
 */
public class BlockDevice {
    static final int TIMEOUT = 5000;
    static final int MAX_TRANSFER = 16384;
    static final int CBW_SIGNATURE = 0x43425355;
    static final int CSW_SIGNATURE = 0x53425355;

    final UsbManager usbManager;
    final UsbDevice usbDevice;
    UsbDeviceConnection connection;
    UsbInterface usbInterface;
    UsbEndpoint inEndpoint;
    UsbEndpoint outEndpoint;
    List<LunInfo> luns = new ArrayList<LunInfo>();
    int lun;
    int blockSize = 512;
    int tag;

    public BlockDevice(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /**
     * Claims the first interface of class 8 (mass storage), subclass 6 (SCSI), protocol 0x50
     * (Bulk-Only) that has one bulk IN and one bulk OUT endpoint.
     */
    public boolean open() {
        for (int i = 0; i < usbDevice.getInterfaceCount() && usbInterface == null; i++) {
            UsbInterface candidate = usbDevice.getInterface(i);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
                    || candidate.getInterfaceSubclass() != 6 || candidate.getInterfaceProtocol() != 0x50)
                continue;
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                usbInterface = candidate;
                inEndpoint = in;
                outEndpoint = out;
            }
        }
        if (usbInterface == null) return false;
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) return false;
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            connection = null;
            return false;
        }
        return true;
    }

    /**
     * One entry per LUN that answers READ CAPACITY: lun is the LUN number, blockCount the block
     * count and blockSize the block length. GET MAX LUN is optional: a stall means a single LUN.
     */
    public synchronized List<LunInfo> getLuns() {
        byte[] maxLun = new byte[1];
        int lunCount = 1;
        if (connection.controlTransfer(0xA1, 0xFE, 0, usbInterface.getId(), maxLun, 1, TIMEOUT) == 1)
            lunCount = (maxLun[0] & 0x0F) + 1;
        luns = new ArrayList<LunInfo>();
        for (int l = 0; l < lunCount; l++) {
            lun = l;
            byte[] inquiry = new byte[36];
            command(new byte[] {0x12, 0, 0, 0, 36, 0}, inquiry, 36, true);
            byte[] capacity = new byte[8];
            boolean ready = false;
            for (int attempt = 0; attempt < 3 && !ready; attempt++) {
                // A failed TEST UNIT READY is followed by REQUEST SENSE, which clears the condition
                // (a unit attention after plug-in, for example).
                if (command(new byte[] {0, 0, 0, 0, 0, 0}, null, 0, false)) ready = true;
                else command(new byte[] {0x03, 0, 0, 0, 18, 0}, new byte[18], 18, true);
            }
            if (ready && command(new byte[] {0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}, capacity, 8, true)) {
                LunInfo meta = new LunInfo();
                meta.lun = (byte) l;
                meta.blockCount = (readInt(capacity, 0) & 0xFFFFFFFFL) + 1;
                meta.blockSize = readInt(capacity, 4);
                luns.add(meta);
            }
        }
        selectLun(0);
        return luns;
    }

    /**
     * Later commands go to the LUN of entry index of getLuns, with its block length. Without such
     * an entry, LUN index is taken with 512-byte blocks.
     */
    public synchronized void selectLun(int index) {
        if (index < luns.size()) {
            lun = luns.get(index).lun;
            blockSize = luns.get(index).blockSize;
        } else {
            lun = index;
            blockSize = 512;
        }
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * READ(10) of count blocks from lba. buf may be shorter than count blocks: only buf.length
     * bytes are kept. True only when all data came and the CSW reports success.
     */
    public synchronized boolean readBlocks(byte[] buf, long lba, int count) {
        int length = count * blockSize;
        byte[] data = buf.length >= length ? buf : new byte[length];
        if (!command(rw10(0x28, lba, count), data, length, true)) return false;
        if (data != buf) System.arraycopy(data, 0, buf, 0, buf.length);
        return true;
    }

    /**
     * WRITE(10) of count blocks from buf to lba. True only when the CSW reports success.
     */
    public synchronized boolean writeBlocks(byte[] buf, long lba, int count) {
        int length = count * blockSize;
        byte[] data = buf;
        if (buf.length < length) {
            data = new byte[length];
            System.arraycopy(buf, 0, data, 0, buf.length);
        }
        return command(rw10(0x2A, lba, count), data, length, false);
    }

    public synchronized void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    static byte[] rw10(int opcode, long lba, int count) {
        return new byte[] {(byte) opcode, 0, (byte) (lba >> 24), (byte) (lba >> 16), (byte) (lba >> 8), (byte) lba,
                0, (byte) (count >> 8), (byte) count, 0};
    }

    static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    /**
     * Runs one command: CBW, then length bytes of data in the given direction, then the CSW.
     * True when every phase completed and the CSW status is 0 (good).
     */
    boolean command(byte[] cdb, byte[] data, int length, boolean in) {
        if (connection == null) return false;
        byte[] cbw = new byte[31];
        int cbwTag = ++tag;
        putIntLE(cbw, 0, CBW_SIGNATURE);
        putIntLE(cbw, 4, cbwTag);
        putIntLE(cbw, 8, length);
        cbw[12] = (byte) (in ? 0x80 : 0);
        cbw[13] = (byte) lun;
        cbw[14] = (byte) cdb.length;
        System.arraycopy(cdb, 0, cbw, 15, cdb.length);
        if (connection.bulkTransfer(outEndpoint, cbw, 31, TIMEOUT) != 31) return false;

        boolean complete = true;
        for (int done = 0; done < length && complete; ) {
            int piece = Math.min(MAX_TRANSFER, length - done);
            int moved = connection.bulkTransfer(in ? inEndpoint : outEndpoint, data, done, piece, TIMEOUT);
            if (moved <= 0) {
                // A stalled endpoint is cleared (CLEAR_FEATURE ENDPOINT_HALT) so the CSW can come.
                connection.controlTransfer(0x02, 0x01, 0, (in ? inEndpoint : outEndpoint).getAddress(), null, 0, TIMEOUT);
                complete = false;
            } else done += moved;
            // A short packet ends the data phase early; the CSW follows.
            if (in && moved > 0 && moved < piece) complete = done == length;
        }

        byte[] csw = new byte[13];
        if (connection.bulkTransfer(inEndpoint, csw, 13, TIMEOUT) != 13) return false;
        return complete && readIntLE(csw, 0) == CSW_SIGNATURE && readIntLE(csw, 4) == cbwTag && csw[12] == 0;
    }

    static void putIntLE(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    static int readIntLE(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
    }
}
