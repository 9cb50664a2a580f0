/*
 * Reads an NTFS volume from a block device and exposes it through the FileManagerModel interface
 * as a read-only browser and copy source. The constructor checks the boot sector and derives the
 * geometry. refresh then walks the current directory's $I30 index B-tree, starting at the index
 * root in the MFT record and continuing through INDX blocks found by mapping VCNs through data
 * runs, and fills sorted folder and file lists. Positions count folders first, then files, and
 * selection, copy marking and transfer all use that order. A transfer is prepareTransfer followed
 * by repeated nextTransferItem calls, which descend marked folders depth-first through openFolder,
 * while openFileAt and readChunk stream one cluster per call.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NtfsFileSystem extends FileManagerModel {

    // "$I30" in UTF-16LE, the name of the directory index attributes
    static final byte[] INDEX_NAME_BYTES = new byte[] {'$', 0, 'I', 0, '3', 0, '0', 0};

    /**
     * Compared case-sensitively with the text after a file name's last dot, so only the all-lower
     * and all-upper spellings listed here count as audio; "song.Mp3" is not audio, but "a.b.flac"
     * is.
     */
    static final String[] AUDIO_EXTENSIONS = new String[] {
            "mp3", "m3u", "m3u8", "flac", "ogg", "wav",
            "MP3", "M3U", "M3U8", "FLAC", "OGG", "WAV",
            "aac", "AAC", "m4a", "M4A"
    };

    /**
     * Block number where the partition begins; clusterToOffset adds cluster positions to it, so
     * every read uses absolute device block numbers.
     */
    long partitionStart;
    BlockDevice device;

    /**
     * Block size reported by the device, used to turn record, index block and cluster byte sizes
     * into block counts for readBlocks; bytesPerSector comes from the boot sector instead and
     * drives the update-sequence fixups.
     */
    int sectorSize;
    int bytesPerSector;
    int sectorShift;
    int sectorsPerCluster;
    int bytesPerCluster;
    int clusterShift;
    int mftRecordSize;
    int mftRecordShift;
    long totalClusters;
    long mftCluster;
    long mftMirrorCluster;
    /**
     * Absolute block number of MFT record 0; readRecord adds mftRecordSectors blocks per record
     * number.
     */
    long mftOffset;
    int mftSectorCount;
    /**
     * Device blocks per MFT record, at least 1; for example, a 1024-byte record on 512-byte blocks
     * takes 2.
     */
    int mftRecordSectors;
    int indexBlockSize;
    int indexBlockShift;
    /**
     * Device blocks per cluster, read for every data chunk, so a chunk buffer must hold this many
     * blocks.
     */
    int clusterSectors;
    int indexBlockSectors;

    /**
     * Scratch record that refresh reuses for the listed directory; openFolder and the stream
     * methods allocate their own buffers, so a transfer does not overwrite it.
     */
    byte[] mftBuffer;

    boolean valid;
    /**
     * MFT record number of the directory being listed; 5 marks the root, which isAtRoot and
     * navigateUp rely on.
     */
    long currentRecord;
    /**
     * Display path pieces kept in step with folderStack, except for a leading "/" for the root, so
     * it always holds one more element than folderStack.
     */
    List pathSegments;
    List folderStack;
    List folders;
    List files;
    /**
     * Folders and files added by the latest openFolder call; openFolder reports an empty folder
     * when both stay 0.
     */
    int foundFolders;
    int foundFiles;
    /**
     * Number of files queued for transfer: prepareTransfer sets it to the count of marked files,
     * and readIndexEntries adds each file found while descending, so it grows as folders are
     * opened.
     */
    int fileCount;
    int selectedCount;
    /**
     * Selected folders plus selected files whose isAudio is false; isOnlyMediaSelected tests it
     * against zero.
     */
    int selectedNonAudioCount;
    /**
     * Runs of the data attribute in the extent at extentIndex; null until a stream's first read
     * loads them.
     */
    List dataRuns;
    int extentIndex;
    /**
     * Extents of the open file's data, one for each MFT record that holds part of its runs, each
     * with the VCN it starts at.
     */
    List runExtents;
    /**
     * Next cluster of the open stream to read; -1 means no stream is in progress, which makes
     * readChunk open currentFile from the start.
     */
    long currentVcn;
    /**
     * Bytes of the open stream not yet returned; the chunk that reaches the end returns this
     * remainder and resets currentVcn to -1.
     */
    long remainingBytes;

    ActionMode mode = ActionMode.NORMAL;
    /**
     * Transfer queues used as stacks: openFolder pushes a folder's children on top, and
     * nextTransferItem takes from the end.
     */
    List pendingFolders;
    List pendingFiles;
    /**
     * One entry per open folder level, holding that level's folder and file counts not yet
     * returned; index depth - 1 belongs to the deepest level.
     */
    List folderCountStack;
    List fileCountStack;
    FolderEntry currentFolder;
    FileEntry currentFile;
    /**
     * Number of folder levels the transfer is inside; 0 means it is working on items marked in the
     * listed directory.
     */
    int depth;
    /**
     * Set when nextTransferItem opens a folder that has entries, and cleared by
     * consumeFolderEntered.
     */
    boolean changed;
    /**
     * When false, index entries whose attribute flags include the value 2 are skipped; the
     * constructor sets it to false.
     */
    boolean allowCompressed;
    /**
     * Folder levels finished since takeCompletedFolderCount last reset it.
     */
    int popCount;
    /**
     * Items of the current level that nextTransferItem must still return before it climbs back up.
     */
    int fileCountHere;
    int folderCountHere;

    /**
     * Any failed read, signature, geometry or range check returns early with valid false and
     * leaves later fields unset, so callers must test isValid before using the object.
     */
    public NtfsFileSystem(BlockDevice device, Partition partition) {
        if (partition.type != FileSystemType.NTFS) {
            valid = false;
            return;
        }

        partitionStart = partition.firstSector;
        sectorSize = device.getBlockSize();
        // The 512-byte boot sector may span several device blocks: a device with 256-byte blocks
        // reads 2 of them, and one with 512-byte or larger blocks reads 1.
        int bootBlocks = sectorSize < 512 ? 512 / sectorSize : 1;
        byte[] nbtBuf = new byte[512];
        if (!device.readBlocks(nbtBuf, partitionStart, bootBlocks)) {
            valid = false;
            return;
        }
        // The boot sector must end with the bytes 0x55 and 0xAA, which read as 85 and -86 in
        // signed bytes.
        if (!((nbtBuf[510] == 85) & (nbtBuf[511] == -86))) {
            valid = false;
            return;
        }
        if (!isNtfsBootSector(nbtBuf)) {
            valid = false;
            return;
        }

        this.device = device;
        // Bytes per sector and its log2; for example, 512 gives a shift of 9.
        bytesPerSector = (nbtBuf[11] & 0xFF) + ((nbtBuf[12] & 0xFF) << 8);
        sectorShift = 31 - Integer.numberOfLeadingZeros(bytesPerSector);
        sectorsPerCluster = nbtBuf[13] & 0xFF;
        // Sectors per cluster must be a power of two, because x & (x - 1) is zero only for powers
        // of two and for 0.
        if ((sectorsPerCluster & sectorsPerCluster - 1) != 0) {
            valid = false;
            return;
        }
        // The 64-bit total sector count at offset 40 is divided by the sectors per cluster through
        // a shift by its log2, so 1,000,000 sectors with 8 per cluster become 125,000 clusters.
        totalClusters = ((nbtBuf[40] & 0xFFL) + ((nbtBuf[41] & 0xFFL) << 8)
                + ((nbtBuf[42] & 0xFFL) << 16) + ((nbtBuf[43] & 0xFFL) << 24)
                + ((nbtBuf[44] & 0xFFL) << 32) + ((nbtBuf[45] & 0xFFL) << 40)
                + ((nbtBuf[46] & 0xFFL) << 48) + ((nbtBuf[47] & 0xFFL) << 56))
                >>> 63 - Long.numberOfLeadingZeros(sectorsPerCluster);
        if (totalClusters == 0L) {
            valid = false;
            return;
        }
        // The cluster numbers of the MFT and of its mirror are both 64-bit little-endian values
        // and must lie inside the volume.
        mftCluster = (nbtBuf[48] & 0xFFL) + ((nbtBuf[49] & 0xFFL) << 8)
                + ((nbtBuf[50] & 0xFFL) << 16) + ((nbtBuf[51] & 0xFFL) << 24)
                + ((nbtBuf[52] & 0xFFL) << 32) + ((nbtBuf[53] & 0xFFL) << 40)
                + ((nbtBuf[54] & 0xFFL) << 48) + ((nbtBuf[55] & 0xFFL) << 56);
        mftMirrorCluster = (nbtBuf[56] & 0xFFL) + ((nbtBuf[57] & 0xFFL) << 8)
                + ((nbtBuf[58] & 0xFFL) << 16) + ((nbtBuf[59] & 0xFFL) << 24)
                + ((nbtBuf[60] & 0xFFL) << 32) + ((nbtBuf[61] & 0xFFL) << 40)
                + ((nbtBuf[62] & 0xFFL) << 48) + ((nbtBuf[63] & 0xFFL) << 56);
        if (mftCluster > totalClusters || mftMirrorCluster > totalClusters) {
            valid = false;
            return;
        }
        bytesPerCluster = sectorsPerCluster * bytesPerSector;
        if ((bytesPerCluster & bytesPerCluster - 1) != 0) {
            valid = false;
            return;
        }
        clusterShift = 31 - Integer.numberOfLeadingZeros(bytesPerCluster);

        // A negative signed byte gives the size as 2 to the power of its magnitude, and a positive
        // one gives that many clusters; 0xF6 is -10 and gives 1024 bytes, while 1 with 4096-byte
        // clusters gives 4096.
        byte clustersPerMftRecord = (byte) (nbtBuf[64] & 0xFF);
        if (clustersPerMftRecord < 0) {
            mftRecordSize = 1 << -clustersPerMftRecord;
        } else {
            mftRecordSize = clustersPerMftRecord << clusterShift;
        }
        if ((mftRecordSize & mftRecordSize - 1) != 0) {
            valid = false;
            return;
        }
        mftRecordShift = 31 - Integer.numberOfLeadingZeros(mftRecordSize);

        // The index block size uses the same encoding, read from offset 68.
        byte clustersPerIndexBlock = (byte) (nbtBuf[68] & 0xFF);
        if (clustersPerIndexBlock < 0) {
            indexBlockSize = 1 << -clustersPerIndexBlock;
        } else {
            indexBlockSize = clustersPerIndexBlock << clusterShift;
        }
        if ((indexBlockSize & indexBlockSize - 1) != 0) {
            valid = false;
            return;
        }
        indexBlockShift = 31 - Integer.numberOfLeadingZeros(indexBlockSize);

        mftSectorCount = 4;
        // Byte sizes become device block counts with a floor of 1, so a record smaller than a
        // block still reads one whole block.
        mftRecordSectors = sectorSize < mftRecordSize ? mftRecordSize / sectorSize : 1;
        indexBlockSectors = sectorSize < indexBlockSize ? indexBlockSize / sectorSize : 1;
        clusterSectors = sectorSize < bytesPerCluster ? bytesPerCluster / sectorSize : 1;

        // clusterToOffset yields a block number, so mftOffset is the absolute block of MFT record
        // 0.
        mftOffset = clusterToOffset(mftCluster);
        mftBuffer = new byte[mftRecordSize];

        allowCompressed = false;
        // MFT record 5 is the root directory
        currentRecord = 5;
        pathSegments = new ArrayList<>();
        pathSegments.add("/");
        folderStack = new ArrayList<>();

        mode = ActionMode.NORMAL;
        valid = true;
    }

    /**
     * Scans linearly for the last extent whose startVcn is at or below vcn, which assumes the list
     * is in ascending startVcn order. A VCN before extent 1, a one-element list and an empty list
     * all give 0. With starts 0, 40 and 90, VCN 57 yields 1 and VCN 200 yields 2.
     */
    private int findExtentIndex(List extents, long vcn) {
        int index;
        for (index = 0; index < extents.size() - 1 && vcn >= ((AttributeExtent) extents.get(index + 1)).startVcn; ++index) {
            ;
        }
        return index;
    }

    // Returns the offset of the attribute with the given type and name inside an MFT record, or 0
    private int findAttribute(byte[] record, int type, int nameLength, byte[] name) {
        // Returning 0 can signal absence because attributes start after the record header, so no
        // real attribute sits at offset 0.
        int notFound = 0;
        // The first attribute's offset is the 16-bit value at 20. Each attribute gives its type in
        // bytes 0-3, its total length in 4-7, its name length in UTF-16 units at 9 and its name
        // offset at 10-11.
        int offset = (record[20] & 0xFF) + ((record[21] & 0xFF) << 8);
        int attrType = ((record[offset + 3] & 0xFF) << 24)
                + (record[offset] & 0xFF) + ((record[offset + 1] & 0xFF) << 8)
                + ((record[offset + 2] & 0xFF) << 16);
        int attrNameLength = record[offset + 9] & 0xFF;
        // Type 0xFFFFFFFF, read here as -1, ends the attribute list.
        while (attrType != -1) {
            if (attrType == type && attrNameLength == nameLength) {
                int nameOffset = (record[offset + 10] & 0xFF) + offset + ((record[offset + 11] & 0xFF) << 8);
                boolean matches = true;
                // Names are compared as raw UTF-16LE bytes, two per character; with nameLength 0
                // the loop never touches name, so null is accepted there.
                for (int k = 0; k < nameLength * 2 && matches; ++k) {
                    if (record[nameOffset + k] != name[k]) {
                        matches = false;
                    }
                }
                if (matches) {
                    return offset;
                }
            }
            // Advances by the attribute's own length to reach the next header.
            offset += (record[offset + 4] & 0xFF) + ((record[offset + 5] & 0xFF) << 8)
                    + ((record[offset + 6] & 0xFF) << 16) + ((record[offset + 7] & 0xFF) << 24);
            attrType = ((record[offset + 3] & 0xFF) << 24)
                    + (record[offset] & 0xFF) + ((record[offset + 1] & 0xFF) << 8)
                    + ((record[offset + 2] & 0xFF) << 16);
            attrNameLength = record[offset + 9] & 0xFF;
        }
        return notFound;
    }

    /**
     * Returns a block number, not a byte offset, as partition start plus sectorsPerCluster blocks
     * per cluster; start 2048 with 8 per cluster and cluster 100 gives 2848.
     */
    private long clusterToOffset(long cluster) {
        return this.partitionStart + (long) this.sectorsPerCluster * cluster;
    }

    /**
     * Reads one MFT record into buffer, which must hold mftRecordSize bytes. It returns false on a
     * failed read, a missing "FILE" signature, or an allocated size in bytes 28-31 that differs
     * from mftRecordSize.
     */
    private boolean readRecord(long recordNumber, byte[] buffer) {
        long sector = this.mftOffset + (long) this.mftRecordSectors * recordNumber;
        boolean ok = this.device.readBlocks(buffer, sector, this.mftRecordSectors);
        if (ok) {
            // "FILE" signature
            if (buffer[0] != 70 || buffer[1] != 73 || buffer[2] != 76 || buffer[3] != 69) ok = false;
            if ((buffer[28] & 255) + ((buffer[29] & 255) << 8) + ((buffer[30] & 255) << 16) + ((buffer[31] & 255) << 24) != this.mftRecordSize)
                ok = false;
            // restore the sector ends from the update sequence array of a record that passed the checks
            int usaOffset = (buffer[4] & 255) + ((buffer[5] & 255) << 8) + 2;
            // Bytes 4-5 locate the array and the +2 skips its check value; the count in bytes 6-7
            // includes that value. A 1024-byte record on 512-byte sectors has count 3, so 4 bytes
            // are restored, into offsets 510-511 and 1022-1023.
            int usaBytes = ((buffer[6] & 255) + ((buffer[7] & 255) << 8)) * 2 - 2;
            int target = this.bytesPerSector - 2;
            for (int k = 0; ok && k < usaBytes && target < this.mftRecordSize; k += 2, target += this.bytesPerSector) {
                buffer[target] = buffer[usaOffset + k];
                buffer[target + 1] = buffer[usaOffset + k + 1];
            }
        }
        return ok;
    }

    /**
     * Scans a resident attribute list for entries that name the $I30 index. The index root entry
     * (type 144) fills baseRecord, and each index allocation entry (type 160) becomes an extent.
     * Returns false when the list is non-resident (byte 8 non-zero); with no root entry,
     * baseRecord keeps whatever the caller set.
     */
    private boolean parseAttributeRuns(byte[] record, int listOffset, AttributeExtent baseRecord, List extents) {
        if ((record[listOffset + 8] & 255) != 0) return false;
        // List entries begin after the 24-byte resident header and the attribute's own name, and
        // the walk stops at the attribute's total length from bytes 4-7.
        int entry = listOffset + ((record[listOffset + 9] & 255) * 2 + 24);
        int listLength = (record[listOffset + 4] & 255) + ((record[listOffset + 5] & 255) << 8)
                + ((record[listOffset + 6] & 255) << 16) + ((record[listOffset + 7] & 255) << 24);
        while (entry < listOffset + listLength) {
            int type = (record[entry] & 255) + ((record[entry + 1] & 255) << 8)
                    + ((record[entry + 2] & 255) << 16) + ((record[entry + 3] & 255) << 24);
            // An entry matches when its name length at +6 is 4 characters and the 8 bytes at +26
            // equal "$I30" in UTF-16LE.
            if ((type == 160 || type == 144) && (record[entry + 6] & 255) == 4
                    && record[entry + 26] == INDEX_NAME_BYTES[0] && record[entry + 27] == INDEX_NAME_BYTES[1]
                    && record[entry + 28] == INDEX_NAME_BYTES[2] && record[entry + 29] == INDEX_NAME_BYTES[3]
                    && record[entry + 30] == INDEX_NAME_BYTES[4] && record[entry + 31] == INDEX_NAME_BYTES[5]
                    && record[entry + 32] == INDEX_NAME_BYTES[6] && record[entry + 33] == INDEX_NAME_BYTES[7]) {
                AttributeExtent extent = new AttributeExtent();
                // Bytes 16-21 are the low 48 bits of the file reference, which is the MFT record
                // number; bytes 8-15 are the first VCN the entry covers.
                long recordNumber = (record[entry + 16] & 0xFFL) + ((record[entry + 17] & 0xFFL) << 8)
                        + ((record[entry + 18] & 0xFFL) << 16) + ((record[entry + 19] & 0xFFL) << 24)
                        + ((record[entry + 20] & 0xFFL) << 32) + ((record[entry + 21] & 0xFFL) << 40);
                long startVcn = (record[entry + 8] & 0xFFL) + ((record[entry + 9] & 0xFFL) << 8)
                        + ((record[entry + 10] & 0xFFL) << 16) + ((record[entry + 11] & 0xFFL) << 24)
                        + ((record[entry + 12] & 0xFFL) << 32) + ((record[entry + 13] & 0xFFL) << 40)
                        + ((record[entry + 14] & 0xFFL) << 48) + ((record[entry + 15] & 0xFFL) << 56);
                if (type == 144) {
                    baseRecord.recordNumber = recordNumber;
                    baseRecord.startVcn = startVcn;
                } else {
                    extent.recordNumber = recordNumber;
                    extent.startVcn = startVcn;
                    extents.add(extent);
                }
            }
            entry += (record[entry + 4] & 255) + ((record[entry + 5] & 255) << 8);
        }
        // Sorted so that findExtentIndex can scan in VCN order, which relies on the ordering of
        // the element type.
        if (!extents.isEmpty()) Collections.sort(extents);
        return true;
    }

    /**
     * Uses the same list walk as parseAttributeRuns but keeps the unnamed data attribute (type
     * 128, name length 0), one extent per entry, for streaming file contents; there is no separate
     * base record here.
     */
    private boolean parseDataAttributes(byte[] record, int listOffset, List extents) {
        if ((record[listOffset + 8] & 255) != 0) return false;
        int entry = listOffset + ((record[listOffset + 9] & 255) * 2 + 24);
        int listLength = (record[listOffset + 4] & 255) + ((record[listOffset + 5] & 255) << 8)
                + ((record[listOffset + 6] & 255) << 16) + ((record[listOffset + 7] & 255) << 24);
        while (entry < listOffset + listLength) {
            int type = (record[entry] & 255) + ((record[entry + 1] & 255) << 8)
                    + ((record[entry + 2] & 255) << 16) + ((record[entry + 3] & 255) << 24);
            if (type == 128 && (record[entry + 6] & 255) == 0) {
                AttributeExtent extent = new AttributeExtent();
                extent.recordNumber = (record[entry + 16] & 0xFFL) + ((record[entry + 17] & 0xFFL) << 8)
                        + ((record[entry + 18] & 0xFFL) << 16) + ((record[entry + 19] & 0xFFL) << 24)
                        + ((record[entry + 20] & 0xFFL) << 32) + ((record[entry + 21] & 0xFFL) << 40);
                extent.startVcn = (record[entry + 8] & 0xFFL) + ((record[entry + 9] & 0xFFL) << 8)
                        + ((record[entry + 10] & 0xFFL) << 16) + ((record[entry + 11] & 0xFFL) << 24)
                        + ((record[entry + 12] & 0xFFL) << 32) + ((record[entry + 13] & 0xFFL) << 40)
                        + ((record[entry + 14] & 0xFFL) << 48) + ((record[entry + 15] & 0xFFL) << 56);
                extents.add(extent);
            }
            entry += (record[entry + 4] & 255) + ((record[entry + 5] & 255) << 8);
        }
        if (!extents.isEmpty()) Collections.sort(extents);
        return true;
    }

    // Maps a VCN to a cluster through the data runs; -1 for a sparse run
    private long mapToCluster(List runs, long vcn) {
        int last = runs.size() - 1;
        for (int k = 0; k < last; ++k) {
            long runStart = ((DataRun) runs.get(k)).startVcn;
            long runCluster = ((DataRun) runs.get(k)).cluster;
            if (vcn < ((DataRun) runs.get(k + 1)).startVcn) {
                if (runCluster >= 0L) {
                    return runCluster + (vcn - runStart);
                }
                return runCluster;
            }
        }
        // Any VCN at or after the last run's start maps into the last run.
        long lastCluster = ((DataRun) runs.get(last)).cluster;
        if (lastCluster < 0L) return lastCluster;
        return lastCluster + (vcn - ((DataRun) runs.get(last)).startVcn);
    }

    /**
     * Reads one index block starting at a cluster into buffer, which needs indexBlockSize bytes,
     * checks the "INDX" signature and restores the sector ends.
     */
    private boolean readMappedRecord(long cluster, byte[] buffer) {
        long sector = this.clusterToOffset(cluster);
        boolean ok = this.device.readBlocks(buffer, sector, this.indexBlockSectors);
        if (ok) {
            // "INDX" signature
            if (buffer[0] != 73 || buffer[1] != 78 || buffer[2] != 68 || buffer[3] != 88) ok = false;
            // Bytes 4-5 are not read here; the replacement values are taken from byte 42 onward,
            // which follows the check value when the array sits at offset 40.
            int usaBytes = ((buffer[6] & 255) + ((buffer[7] & 255) << 8)) * 2 - 2;
            int target = this.bytesPerSector - 2;
            for (int k = 0; k < usaBytes && target < this.indexBlockSize; k += 2, target += this.bytesPerSector) {
                buffer[target] = buffer[k + 42];
                buffer[target + 1] = buffer[k + 42 + 1];
            }
        }
        return ok;
    }

    /**
     * Lists one folder for a transfer: it reads the folder's MFT record, walks its $I30 B-tree and
     * queues each child on pendingFolders or pendingFiles through readIndexEntries. A read or
     * format failure clears valid and returns false. A folder with no listed children also returns
     * false but leaves valid unchanged. On success it pushes the child counts, and the caller then
     * increments depth.
     */
    private boolean openFolder(FolderEntry folder) {
        List runs = null;
        byte[] indexBlock = null;
        if (!this.valid) return false;
        byte[] record = new byte[this.mftRecordSize];
        long recordNumber = folder.recordNumber;
        if (!this.readRecord(recordNumber, record)) {
            this.valid = false;
            return false;
        }
        // Requires both bit 0 and bit 1 of the record flags, which NTFS uses for "in use" and
        // "directory".
        if (!this.isCompressed(record) || !this.isEncrypted(record)) {
            this.valid = false;
            return false;
        }
        this.foundFolders = 0;
        this.foundFiles = 0;
        AttributeExtent baseRecord = new AttributeExtent();
        List extents = new ArrayList(1);
        // Type 32 is the attribute list; without one, the index root and allocation both live in
        // this record, which becomes the single extent starting at VCN 0.
        int attrListOffset = this.findAttribute(record, 32, 0, null);
        if (attrListOffset != 0) {
            baseRecord.recordNumber = 0L;
            baseRecord.startVcn = 0L;
            if (!this.parseAttributeRuns(record, attrListOffset, baseRecord, extents)) {
                this.valid = false;
                return false;
            }
        } else {
            baseRecord.recordNumber = recordNumber;
            baseRecord.startVcn = 0L;
            AttributeExtent single = new AttributeExtent();
            single.recordNumber = recordNumber;
            single.startVcn = 0L;
            extents.add(single);
        }
        // A list without a $I30 root entry leaves the base record at 0, which is treated as a
        // format failure.
        if (baseRecord.recordNumber == 0L) {
            this.valid = false;
            return false;
        }
        // The index root is read from the base record named by the list, which need not be the
        // folder's own record.
        if (baseRecord.recordNumber != recordNumber) {
            record = new byte[this.mftRecordSize];
            recordNumber = baseRecord.recordNumber;
            if (!this.readRecord(recordNumber, record)) {
                this.valid = false;
                return false;
            }
        }
        int rootOffset = this.findAttribute(record, 144, 4, INDEX_NAME_BYTES);
        if (rootOffset == 0) {
            this.valid = false;
            return false;
        }
        // first entry of the index root: value at +32, index header at +16 of the value
        int entryOffset = rootOffset + 32 + 16 + (record[rootOffset + 48] & 0xFF) + ((record[rootOffset + 49] & 0xFF) << 8)
                + ((record[rootOffset + 50] & 0xFF) << 16) + ((record[rootOffset + 51] & 0xFF) << 24);
        // Flag bit 1 marks the final entry, which carries no name. Bit 0 means the entry ends with
        // the 8-byte VCN of a child index block. Each entry before the final one is listed, and
        // its child VCN, if any, is queued.
        int entryFlags = record[entryOffset + 12] & 0xFF;
        List subNodes = new ArrayList();
        for (; (entryFlags & 2) != 2; entryFlags = record[entryOffset + 12]) {
            if (!this.readIndexEntries(record, entryOffset)) {
                this.valid = false;
                return false;
            }
            int entryLength = (record[entryOffset + 8] & 0xFF) + ((record[entryOffset + 9] & 0xFF) << 8);
            if ((entryFlags & 1) == 1) {
                int vcnOffset = entryOffset + entryLength - 8;
                subNodes.add(Long.valueOf((record[vcnOffset] & 0xFFL) + ((record[vcnOffset + 1] & 0xFFL) << 8)
                        + ((record[vcnOffset + 2] & 0xFFL) << 16) + ((record[vcnOffset + 3] & 0xFFL) << 24)
                        + ((record[vcnOffset + 4] & 0xFFL) << 32) + ((record[vcnOffset + 5] & 0xFFL) << 40)
                        + ((record[vcnOffset + 6] & 0xFFL) << 48) + ((record[vcnOffset + 7] & 0xFFL) << 56)));
            }
            entryOffset += entryLength;
        }
        // The final entry can still point to a child block, which holds the names that sort after
        // all others.
        if ((entryFlags & 1) == 1) {
            int vcnOffset = (record[entryOffset + 8] & 0xFF) + ((record[entryOffset + 9] & 0xFF) << 8) + entryOffset - 8;
            subNodes.add(Long.valueOf((record[vcnOffset] & 0xFFL) + ((record[vcnOffset + 1] & 0xFFL) << 8)
                    + ((record[vcnOffset + 2] & 0xFFL) << 16) + ((record[vcnOffset + 3] & 0xFFL) << 24)
                    + ((record[vcnOffset + 4] & 0xFFL) << 32) + ((record[vcnOffset + 5] & 0xFFL) << 40)
                    + ((record[vcnOffset + 6] & 0xFFL) << 48) + ((record[vcnOffset + 7] & 0xFFL) << 56)));
        }
        // The index block buffer is needed only when the root has children.
        if (!subNodes.isEmpty()) {
            if (extents.isEmpty()) {
                this.valid = false;
                return false;
            }
            indexBlock = new byte[this.indexBlockSize];
        }
        int lastExtent = -1;
        // subNodes is used as a stack, so blocks are visited depth-first with the most recently
        // found child first, and each block pushes its own child VCNs as its entries are read.
        while (!subNodes.isEmpty()) {
            long vcn = (Long) subNodes.get(subNodes.size() - 1);
            subNodes.remove(subNodes.size() - 1);
            // The allocation runs are parsed again only when the VCN falls in a different extent
            // from the previous block; otherwise the runs from the last pass are reused.
            int extent = this.findExtentIndex(extents, vcn);
            if (lastExtent != extent) {
                // An extent stored in another MFT record is read into a fresh buffer, and
                // recordNumber then tracks which record is loaded.
                if (((AttributeExtent) extents.get(extent)).recordNumber != recordNumber) {
                    record = new byte[this.mftRecordSize];
                    recordNumber = ((AttributeExtent) extents.get(extent)).recordNumber;
                    if (!this.readRecord(recordNumber, record)) {
                        this.valid = false;
                        return false;
                    }
                }
                int allocOffset = this.findAttribute(record, 160, 4, INDEX_NAME_BYTES);
                if (allocOffset == 0) {
                    this.valid = false;
                    return false;
                }
                runs = this.parseDataRuns(record, allocOffset);
                if (runs == null) {
                    this.valid = false;
                    return false;
                }
            } else {
                extent = lastExtent;
            }
            if (!this.readMappedRecord(this.mapToCluster(runs, vcn), indexBlock)) {
                this.valid = false;
                return false;
            }
            // Bytes 24-27 of an INDX block hold the offset of the first entry, counted from byte
            // 24.
            int headerOffset = (indexBlock[24] & 0xFF) + 24 + ((indexBlock[25] & 0xFF) << 8) + ((indexBlock[26] & 0xFF) << 16);
            int blockEntry = ((indexBlock[27] & 0xFF) << 24) + headerOffset;
            int blockFlags;
            for (blockFlags = indexBlock[blockEntry + 12] & 0xFF; (blockFlags & 2) != 2; blockFlags = indexBlock[blockEntry + 12]) {
                if (!this.readIndexEntries(indexBlock, blockEntry)) {
                    this.valid = false;
                    return false;
                }
                int entryLength = (indexBlock[blockEntry + 8] & 0xFF) + ((indexBlock[blockEntry + 9] & 0xFF) << 8);
                if ((blockFlags & 1) == 1) {
                    int vcnOffset = blockEntry + entryLength - 8;
                    subNodes.add(Long.valueOf((indexBlock[vcnOffset] & 0xFFL) + ((indexBlock[vcnOffset + 1] & 0xFFL) << 8)
                            + ((indexBlock[vcnOffset + 2] & 0xFFL) << 16) + ((indexBlock[vcnOffset + 3] & 0xFFL) << 24)
                            + ((indexBlock[vcnOffset + 4] & 0xFFL) << 32) + ((indexBlock[vcnOffset + 5] & 0xFFL) << 40)
                            + ((indexBlock[vcnOffset + 6] & 0xFFL) << 48) + ((indexBlock[vcnOffset + 7] & 0xFFL) << 56)));
                }
                blockEntry += entryLength;
            }
            if ((blockFlags & 1) == 1) {
                int vcnOffset = (indexBlock[blockEntry + 8] & 0xFF) + ((indexBlock[blockEntry + 9] & 0xFF) << 8) + blockEntry - 8;
                subNodes.add(Long.valueOf((indexBlock[vcnOffset] & 0xFFL) + ((indexBlock[vcnOffset + 1] & 0xFFL) << 8)
                        + ((indexBlock[vcnOffset + 2] & 0xFFL) << 16) + ((indexBlock[vcnOffset + 3] & 0xFFL) << 24)
                        + ((indexBlock[vcnOffset + 4] & 0xFFL) << 32) + ((indexBlock[vcnOffset + 5] & 0xFFL) << 40)
                        + ((indexBlock[vcnOffset + 6] & 0xFFL) << 48) + ((indexBlock[vcnOffset + 7] & 0xFFL) << 56)));
            }
            lastExtent = extent;
        }
        // An empty folder is not entered: the counters stay as they were and the caller leaves
        // depth unchanged.
        if (this.foundFolders == 0 && this.foundFiles == 0) return false;
        else {
            // The parent level's slot is first overwritten with its current remaining counts,
            // because nextTransferItem has already decremented them for the folder just taken;
            // remove(int) deletes by position here.
            if (this.depth != 0) {
                this.folderCountStack.remove(this.depth - 1);
                this.fileCountStack.remove(this.depth - 1);
                this.folderCountStack.add(this.folderCountHere);
                this.fileCountStack.add(this.fileCountHere);
            }

            // The new level's counts go on top and become the live counters.
            this.folderCountStack.add(this.foundFolders);
            this.fileCountStack.add(this.foundFiles);
            this.fileCountHere = this.foundFiles;
            this.folderCountHere = this.foundFolders;
            return true;
        }
    }

    /**
     * Turns one index entry into a FolderEntry or FileEntry on the transfer queues and counts it
     * in foundFolders or foundFiles, and files also in fileCount. A filtered-out entry changes
     * nothing and still returns true; false comes only from a failed UTF-16 decode.
     */
    private boolean readIndexEntries(byte[] block, int entryOffset) {
        boolean result = true;
        // The entry's key is a file name attribute starting 16 bytes in, with the size at +48, the
        // attribute flags at +56, the name length in characters at +64, the namespace at +65 and
        // the name at +66.
        int fileName = entryOffset + 16;
        // namespace 2 is a DOS-only name
        if ((block[fileName + 65] & 255) != 2) {
            int flags = (block[fileName + 56] & 255) + ((block[fileName + 57] & 255) << 8)
                    + ((block[fileName + 58] & 255) << 16) + ((block[fileName + 59] & 255) << 24);
            // Skips entries with no flags and those with the system (4), compressed (0x800) or
            // encrypted (0x4000) bits. Entries with the value 2 (hidden in NTFS) pass only when
            // allowCompressed is true.
            if (flags != 0 && (flags & 4) != 4 && (flags & 0x800) != 2048 && (flags & 0x4000) != 16384
                    && ((flags & 2) != 2 || this.allowCompressed)) {
                // Only the low 48 bits of the file reference form the record number; the top 16
                // bits are a sequence number and are dropped.
                long recordNumber = (block[entryOffset] & 0xFFL) + ((block[entryOffset + 1] & 0xFFL) << 8)
                        + ((block[entryOffset + 2] & 0xFFL) << 16) + ((block[entryOffset + 3] & 0xFFL) << 24)
                        + ((block[entryOffset + 4] & 0xFFL) << 32) + ((block[entryOffset + 5] & 0xFFL) << 40);
                int nameBytes = (block[fileName + 64] & 255) * 2;
                String name;
                try {
                    name = new String(block, fileName + 66, nameBytes, "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
                // directory flag
                if ((flags & 0x10000000) == 268435456) {
                    FolderEntry folder = new FolderEntry();
                    folder.name = name;
                    folder.recordNumber = recordNumber;
                    folder.selected = false;
                    folder.marked = false;
                    this.pendingFolders.add(folder);
                    ++this.foundFolders;
                } else {
                    FileEntry file = new FileEntry();
                    file.name = name;
                    file.recordNumber = recordNumber;
                    // The file size is taken from the index key rather than from the file's own
                    // record.
                    file.fileSize = (block[fileName + 48] & 0xFFL) + ((block[fileName + 49] & 0xFFL) << 8)
                            + ((block[fileName + 50] & 0xFFL) << 16) + ((block[fileName + 51] & 0xFFL) << 24)
                            + ((block[fileName + 52] & 0xFFL) << 32) + ((block[fileName + 53] & 0xFFL) << 40)
                            + ((block[fileName + 54] & 0xFFL) << 48) + ((block[fileName + 55] & 0xFFL) << 56);
                    file.selected = false;
                    file.marked = false;
                    this.pendingFiles.add(file);
                    ++this.foundFiles;
                    ++this.fileCount;
                }
            }
        }
        return result;
    }

    /**
     * Decodes a non-resident attribute's run list into DataRun objects covering consecutive VCN
     * ranges. It returns null for a resident attribute, a negative length or a cluster below -1.
     * Each run starts with a header byte whose low nibble gives the byte count of the length and
     * whose high nibble gives that of the signed cluster delta, both little-endian.
     */
    private List parseDataRuns(byte[] record, int attrOffset) {
        if ((record[attrOffset + 8] & 255) != 0) {
            int attrEnd = attrOffset + ((record[attrOffset + 4] & 255) + ((record[attrOffset + 5] & 255) << 8)
                    + ((record[attrOffset + 6] & 255) << 16) + ((record[attrOffset + 7] & 255) << 24));
            List runs = new ArrayList();
            // Runs start at the attribute's lowest VCN (bytes 16-23), which is non-zero for an
            // extent that continues a longer attribute.
            long vcn = (record[attrOffset + 16] & 0xFFL) + ((record[attrOffset + 17] & 0xFFL) << 8)
                    + ((record[attrOffset + 18] & 0xFFL) << 16) + ((record[attrOffset + 19] & 0xFFL) << 24)
                    + ((record[attrOffset + 20] & 0xFFL) << 32) + ((record[attrOffset + 21] & 0xFFL) << 40)
                    + ((record[attrOffset + 22] & 0xFFL) << 48) + ((record[attrOffset + 23] & 0xFFL) << 56);
            // The run list offset is the 16-bit value at 32, relative to the attribute.
            int runOffset = (record[attrOffset + 32] & 255) + attrOffset + ((record[attrOffset + 33] & 255) << 8);
            long cluster = 0L;
            // A zero header byte ends the list, and each step skips the header plus both fields.
            // Example: 21 10 00 05 gives length 16 and delta 0x0500, so cluster 1280; a following
            // 11 08 F0 gives length 8 and delta -16, so cluster 1264.
            for (; runOffset < attrEnd && record[runOffset] != 0;
                 runOffset = (record[runOffset] & 0xF) + ((record[runOffset] & 0xF0) >>> 4) + 1 + runOffset) {
                DataRun run = new DataRun();
                run.startVcn = vcn;
                int lengthSize = record[runOffset] & 0xF;
                int k = lengthSize - 1;
                // The most significant byte is read signed and the lower bytes unsigned, so the
                // assembled value keeps the field's sign.
                run.length = record[lengthSize + runOffset];
                for (; k != 0; k--) {
                    run.length = (run.length << 8) + (record[runOffset + k] & 0xFF);
                }
                if (run.length < 0L) {
                    return null;
                }
                int lengthBytes = record[runOffset] & 0xF;
                int offsetSize = (record[runOffset] & 0xF0) >>> 4;
                if (offsetSize == 0) {
                    // sparse run
                    run.cluster = -1L;
                } else {
                    long delta = record[offsetSize + (runOffset + lengthBytes)];
                    for (int m = offsetSize - 1; m != 0; m--) {
                        delta = (delta << 8) + (record[runOffset + lengthBytes + m] & 0xFF);
                    }
                    // Deltas are relative to the previous non-sparse run, so cluster accumulates
                    // across runs and sparse runs do not reset it.
                    cluster += delta;
                    if (cluster < -1L) {
                        return null;
                    }
                    run.cluster = cluster;
                }
                // lastVcn is inclusive, so a run at VCN 16 with length 8 ends at 23.
                run.lastVcn = run.startVcn + run.length - 1L;
                runs.add(run);
                vcn = run.length + vcn;
            }
            return runs;
        }
        return null;
    }

    /**
     * Tests bit 0 of the 16-bit record flags at offset 22, which NTFS sets for a record in use.
     */
    private boolean isCompressed(byte[] record) {
        return ((record[22] & 255) + ((record[23] & 255) << 8) & 1) == 1;
    }

    /**
     * Tests bit 1 of the same flags, which NTFS sets for a directory record.
     */
    private boolean isEncrypted(byte[] record) {
        return (((record[22] & 255) + ((record[23] & 255) << 8) & 2) == 2);
    }

    @Override
    public void beginTransfer() {

    }

    @Override
    public void closeStreams() {

    }

    @Override
    public int getFileCount() {
        return fileCount;
    }

    @Override
    public File getNewFile() {
        return null;
    }

    @Override
    public void endTransfer() {

    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /**
     * Lists selected files only, with positions in the combined order (folders first), and returns
     * null rather than an empty list when nothing is selected. The scan stops once it has
     * selectedCount items, which happens early only when no folder is selected.
     */
    @Override
    public List getSelectedFiles() {
        List result = new ArrayList();
        if (selectedCount > 0) {
            for (int i = 0; i < files.size() && result.size() < selectedCount; ++i) {
                if (((FileEntry) files.get(i)).selected) {
                    ListItem item = new ListItem();
                    item.name = ((FileEntry) files.get(i)).name;
                    item.index = folders.size() + i;
                    result.add(item);
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Resetting currentVcn makes the next readChunk open the stream again from the start.
     */
    @Override
    public void closeFile() {
        currentFile = null;
        currentVcn = -1L;
    }

    /**
     * Streams currentFile, set by openFileAt, one cluster per call. When currentVcn is -1, it
     * first reads the file's record, which must have flag bit 0 set and bit 1 clear, and builds
     * runExtents. The last chunk returns the remainder and resets currentVcn, so the caller must
     * stop there or the next call restarts the file. A 10,000-byte file with 4096-byte clusters
     * yields 4096, 4096 and 1808. Failures clear valid and return 0.
     */
    @Override
    public int readChunk(byte[] buffer) {
        byte[] record;
        long recordNumber;
        if (this.currentVcn == -1L) {
            record = new byte[this.mftRecordSize];
            recordNumber = this.currentFile.recordNumber;
            if (!this.readRecord(recordNumber, record)) {
                this.valid = false;
                return 0;
            }
            if (!this.isCompressed(record) || this.isEncrypted(record)) {
                this.valid = false;
                return 0;
            }
            this.runExtents = new ArrayList(1);
            int attrListOffset = this.findAttribute(record, 32, 0, null);
            if (attrListOffset != 0) {
                if (!this.parseDataAttributes(record, attrListOffset, this.runExtents)) {
                    this.valid = false;
                    return 0;
                }
            } else {
                AttributeExtent extent = new AttributeExtent();
                extent.recordNumber = recordNumber;
                extent.startVcn = 0L;
                this.runExtents.add(extent);
            }
            if (this.runExtents.isEmpty()) {
                this.valid = false;
                return 0;
            }
            this.remainingBytes = this.currentFile.fileSize;
            this.currentVcn = 0L;
            this.extentIndex = -1;
            this.dataRuns = null;
        } else {
            record = null;
            // On later calls no record is loaded, and the -1 forces the extent's record to be read
            // whenever the extent changes.
            recordNumber = -1L;
        }
        int extent;
        // Moves to the next extent once currentVcn passes the last VCN of the current runs. Before
        // the first read dataRuns is null, so extent 0 is chosen, which differs from the -1 set on
        // open and triggers the load.
        if (this.dataRuns != null) {
            if (this.currentVcn > ((DataRun) this.dataRuns.get(this.dataRuns.size() - 1)).lastVcn)
                extent = this.extentIndex + 1;
            else {
                extent = this.extentIndex;
            }
        } else extent = 0;
        if (this.extentIndex != extent) {
            this.extentIndex = extent;
            if (((AttributeExtent) this.runExtents.get(extent)).recordNumber != recordNumber) {
                record = new byte[this.mftRecordSize];
                if (!this.readRecord(((AttributeExtent) this.runExtents.get(extent)).recordNumber, record)) {
                    this.valid = false;
                    return 0;
                }
            }
            int dataOffset = this.findAttribute(record, 128, 0, null);
            if (dataOffset == 0) {
                this.valid = false;
                return 0;
            }
            // resident data is copied straight from the record
            if ((record[dataOffset + 8] & 255) == 0) {
                // Resident contents sit inside the record, and the whole remainder is copied in
                // one call, so buffer must be at least the file size here.
                for (int i = 0; i < this.remainingBytes; ++i) {
                    buffer[i] = record[dataOffset + 24 + i];
                }
                this.currentVcn = -1L;
                return (int) this.remainingBytes;
            }
            this.dataRuns = this.parseDataRuns(record, dataOffset);
            if (this.dataRuns == null) {
                this.valid = false;
                return 0;
            }
        }

        // A sparse run maps to -1 and is returned as a cluster of zeros without touching the
        // device.
        long cluster = this.mapToCluster(this.dataRuns, this.currentVcn);
        int count;
        if (cluster != -1L) {
            // buffer must hold clusterSectors device blocks, which is bytesPerCluster bytes when
            // the device block size divides the cluster size.
            if (this.device.readBlocks(buffer, this.clusterToOffset(cluster), this.clusterSectors)) {
                if (this.remainingBytes > this.bytesPerCluster) {
                    this.remainingBytes -= this.bytesPerCluster;
                    ++this.currentVcn;
                    count = this.bytesPerCluster;
                } else {
                    this.currentVcn = -1L;
                    count = (int) this.remainingBytes;
                }
            } else {
                this.valid = false;
                count = 0;
            }
        } else {
            for (int i = 0; i < this.bytesPerCluster; ++i) {
                buffer[i] = 0;
            }
            if (this.remainingBytes > this.bytesPerCluster) {
                this.remainingBytes -= this.bytesPerCluster;
                ++this.currentVcn;
                count = this.bytesPerCluster;
            } else {
                this.currentVcn = -1L;
                count = (int) this.remainingBytes;
            }
        }
        return count;
    }

    @Override
    public int writeChunk(byte[] buffer, int length) {
        return 0;
    }

    @Override
    public FileOpResult renameAt(int index, String name) {
        return FileOpResult.UNKNOWN_ERROR;
    }

    @Override
    public FileOpResult createFolder(String name) {
        return FileOpResult.UNKNOWN_ERROR;
    }

    @Override
    public FileOpResult createTargetFile(String name, long size) {
        return FileOpResult.UNKNOWN_ERROR;
    }

    /**
     * Pops one level of folderStack and pathSegments and points currentRecord at the new top
     * folder, or at record 5 when the stack empties; the listing changes only on the next refresh.
     */
    @Override
    public void navigateUp() {
        if (!this.isAtRoot()) {
            this.folderStack.remove(this.folderStack.size() - 1);
            this.pathSegments.remove(this.pathSegments.size() - 1);
            if (this.folderStack.size() != 0) {
                this.currentRecord = ((FolderEntry) this.folderStack.get(this.folderStack.size() - 1)).recordNumber;
            } else {
                this.currentRecord = 5L;
            }
        }
    }

    /**
     * The counters are incremented without checking the current flag, so callers must pass an
     * unselected position in range. With 3 folders, position 4 selects files[1]. A folder always
     * counts as non-audio.
     */
    public void selectItem(int index) {
        ++this.selectedCount;
        if (index < this.folders.size()) {
            ((FolderEntry) this.folders.get(index)).selected = true;
            ++this.selectedNonAudioCount;
        } else {
            ((FileEntry) this.files.get(index - this.folders.size())).selected = true;

            if (!((FileEntry) this.files.get(index - this.folders.size())).isAudio) ++this.selectedNonAudioCount;
        }
    }

    /**
     * Pushes folder onto the path and the stack and makes it current; like navigateUp, it leaves
     * folders and files untouched until refresh runs.
     */
    public void enterFolder(FolderEntry folder) {
        if (!this.valid) return;
        this.currentRecord = folder.recordNumber;
        this.pathSegments.add(folder.name + "/");
        this.folderStack.add(folder);
    }

    @Override
    public void deleteSelected(Context context) {

    }

    @Override
    public void setMode(ActionMode newMode) {
        this.mode = newMode;
    }

    /**
     * Reads the next cluster of the stream prepared by openStreamAt, using the same extent
     * switching, sparse handling and end-of-stream rules as the continuation path of readChunk. It
     * returns -1 when the object is already invalid and 0 after a failure detected here.
     */
    @Override
    public int readBuffer(byte[] buffer) {
        int count = 0;
        if (!this.valid) return -1;
        int extent;
        if (this.dataRuns != null) {
            if (this.currentVcn > ((DataRun) this.dataRuns.get(this.dataRuns.size() - 1)).lastVcn)
                extent = this.extentIndex + 1;
            else {
                extent = this.extentIndex;
            }
        } else extent = 0;
        if (this.extentIndex != extent) {
            this.extentIndex = extent;
            byte[] record;
            if (((AttributeExtent) this.runExtents.get(extent)).recordNumber != -1L) {
                record = new byte[this.mftRecordSize];
                if (!this.readRecord(((AttributeExtent) this.runExtents.get(extent)).recordNumber, record)) {
                    this.valid = false;
                    return count;
                }
            } else {
                record = null;
            }
            int dataOffset = this.findAttribute(record, 128, 0, null);
            if (dataOffset == 0) {
                this.valid = false;
                return count;
            }
            if ((record[dataOffset + 8] & 255) == 0) {
                for (; count < this.remainingBytes; ++count) {
                    buffer[count] = record[dataOffset + 24 + count];
                }
                this.currentVcn = -1L;
                return (int) this.remainingBytes;
            }
            this.dataRuns = this.parseDataRuns(record, dataOffset);
            if (this.dataRuns == null) {
                this.valid = false;
                return count;
            }
        }
        long cluster = this.mapToCluster(this.dataRuns, this.currentVcn);
        if (cluster != -1L) {
            if (this.device.readBlocks(buffer, this.clusterToOffset(cluster), this.clusterSectors)) {
                if (this.remainingBytes > this.bytesPerCluster) {
                    this.remainingBytes -= this.bytesPerCluster;
                    ++this.currentVcn;
                    count = this.bytesPerCluster;
                } else {
                    this.currentVcn = -1L;
                    count = (int) this.remainingBytes;
                }
            } else {
                this.valid = false;
            }
        } else {
            for (int i = 0; i < this.bytesPerCluster; ++i) {
                buffer[i] = 0;
            }
            if (this.remainingBytes > this.bytesPerCluster) {
                this.remainingBytes -= this.bytesPerCluster;
                ++this.currentVcn;
                count = this.bytesPerCluster;
            } else {
                this.currentVcn = -1L;
                count = (int) this.remainingBytes;
            }
        }
        return count;
    }

    /**
     * Joins the segments, so "/", "Music/" and "Live/" give "/Music/Live/".
     */
    @Override
    public String getCurrentPath() {
        Iterator iterator = this.pathSegments.iterator();
        String path = "";
        while (iterator.hasNext()) {
            path = path + (String) iterator.next();
        }
        return path;
    }

    @Override
    public FileOpResult createTargetFolder(String name) {
        return FileOpResult.UNKNOWN_ERROR;
    }

    /**
     * Mirrors selectItem, so the item must currently be selected, because the counters are
     * decremented unconditionally.
     */
    public void deselectItem(int index) {
        --this.selectedCount;
        if (index < this.folders.size()) {
            ((FolderEntry) this.folders.get(index)).selected = false;
            --this.selectedNonAudioCount;
        } else {
            ((FileEntry) this.files.get(index - this.folders.size())).selected = false;
            if (!((FileEntry) this.files.get(index - this.folders.size())).isAudio) --this.selectedNonAudioCount;
        }
    }

    /**
     * Searches files only, with an exact case-sensitive match, and returns the combined position
     * or -1; a folder with that name is not found.
     */
    @Override
    public int indexOfName(String name) {
        for (int i = 0; i < this.files.size(); ++i) {
            if (((FileEntry) this.files.get(i)).name.equals(name)) return this.folders.size() + i;
        }
        return -1;
    }

    @Override
    public String getNameAt(int index) {
        // Positions below folders.size() are folders, and the rest are files offset by that count.
        return index < this.folders.size() ? ((FolderEntry) this.folders.get(index)).name : ((FileEntry) this.files.get(index - this.folders.size())).name;
    }

    @Override
    public boolean isAtRoot() {
        return this.currentRecord == 5L;
    }

    /**
     * Relies on selectedCount matching the flags; with an empty listing it is true, since both
     * sides are 0.
     */
    @Override
    public boolean isAllSelected() {
        return (this.selectedCount == this.folders.size() + this.files.size());
    }

    @Override
    public boolean isFileAt(int index) {
        return index >= this.folders.size();
    }

    @Override
    public void setChunkSize(int chunkSize) {

    }

    @Override
    public boolean isNothingSelected() {
        return (this.selectedCount == 0);
    }

    @Override
    public int getSelectionCount() {
        return this.selectedCount;
    }

    @Override
    public File getFileAt(int index) {
        return null;
    }

    /**
     * Folders report size 0, and file sizes come from their index entries.
     */
    @Override
    public long getSizeAt(int index) {
        return index < this.folders.size() ? 0L : ((FileEntry) this.files.get(index - this.folders.size())).fileSize;
    }

    /**
     * True when every selected item is an audio file, and also when nothing is selected.
     */
    @Override
    public boolean isOnlyMediaSelected() {
        return (this.selectedNonAudioCount <= 0);
    }

    /**
     * Changes only items not yet selected, so the counters stay consistent whatever was selected
     * before.
     */
    @Override
    public void selectAll() {
        int i;
        for (i = 0; i < this.folders.size(); ++i) {
            if (!((FolderEntry) this.folders.get(i)).selected) {
                ((FolderEntry) this.folders.get(i)).selected = true;
                ++this.selectedCount;
                ++this.selectedNonAudioCount;
            }
        }
        for (i = 0; i < this.files.size(); ++i) {
            if (!((FileEntry) this.files.get(i)).selected) {
                ((FileEntry) this.files.get(i)).selected = true;
                ++this.selectedCount;
                if (!((FileEntry) this.files.get(i)).isAudio) ++this.selectedNonAudioCount;
            }
        }
    }

    /**
     * Prepares the file at position index for readBuffer. The record must have flag bit 0 set and
     * bit 1 clear; the method then collects data extents and resets the read position. A failure
     * clears valid instead of returning a status.
     */
    @Override
    public void openStreamAt(int index) {
        byte[] record = new byte[this.mftRecordSize];
        long recordNumber = ((FileEntry) this.files.get(index - this.folders.size())).recordNumber;
        if (!this.readRecord(recordNumber, record)) {
            this.valid = false;
        } else if (this.isCompressed(record) && !this.isEncrypted(record)) {
            this.runExtents = new ArrayList(1);
            int attrListOffset = this.findAttribute(record, 32, 0, null);
            if (attrListOffset != 0) {
                if (!this.parseDataAttributes(record, attrListOffset, this.runExtents)) {
                    this.valid = false;
                    return;
                }
            } else {
                AttributeExtent extent = new AttributeExtent();
                extent.recordNumber = recordNumber;
                extent.startVcn = 0L;
                this.runExtents.add(extent);
            }
            if (this.runExtents.isEmpty()) this.valid = false;
            else {
                this.remainingBytes = ((FileEntry) this.files.get(index - this.folders.size())).fileSize;
                this.currentVcn = 0L;
                this.extentIndex = -1;
                this.dataRuns = null;
            }
        } else this.valid = false;
    }

    /**
     * Does nothing in DELETE mode, so the selection is kept while that mode is set; otherwise each
     * set flag is cleared and the counters are decremented to match.
     */
    @Override
    public void clearSelection() {
        if (this.mode != ActionMode.DELETE) {
            int i;
            for (i = 0; i < this.folders.size(); ++i) {
                if (((FolderEntry) this.folders.get(i)).selected) {
                    ((FolderEntry) this.folders.get(i)).selected = false;
                    --this.selectedCount;
                    --this.selectedNonAudioCount;
                }
            }
            for (i = 0; i < this.files.size(); ++i) {
                if (((FileEntry) this.files.get(i)).selected) {
                    ((FileEntry) this.files.get(i)).selected = false;
                    --this.selectedCount;
                    if (!((FileEntry) this.files.get(i)).isAudio) --this.selectedNonAudioCount;
                }
            }
        }
    }

    /**
     * Only records which file readChunk will stream; the record itself is not read until the first
     * readChunk call.
     */
    @Override
    public void openFileAt(int index) {
        this.currentFile = (FileEntry) this.files.get(index - this.folders.size());
        this.currentVcn = -1L;
    }

    /**
     * Rebuilds folders and files for currentRecord using the same $I30 B-tree walk as openFolder,
     * but entries go through parseFileNameAttr into the listing. Both lists are then sorted and
     * the selection counts reset to 0, since every entry is new. mftBuffer holds the directory's
     * own record and is reused when an extent lives there. On failure valid is cleared and the
     * lists may be left partly filled.
     */
    @Override
    public void refresh() {
        byte[] indexBlock = null;
        if (!this.valid) return;
        if (!this.readRecord(this.currentRecord, this.mftBuffer)) {
            this.valid = false;
            return;
        }
        // Only records with both flag bits 0 and 1 set, in use and directory in NTFS, can be
        // listed.
        if (!this.isCompressed(this.mftBuffer) || !this.isEncrypted(this.mftBuffer)) {
            this.valid = false;
            return;
        }
        this.folders = new ArrayList();
        this.files = new ArrayList();
        AttributeExtent baseRecord = new AttributeExtent();
        List extents = new ArrayList(1);
        int attrListOffset = this.findAttribute(this.mftBuffer, 32, 0, null);
        if (attrListOffset != 0) {
            baseRecord.recordNumber = 0L;
            baseRecord.startVcn = 0L;
            if (!this.parseAttributeRuns(this.mftBuffer, attrListOffset, baseRecord, extents)) {
                this.valid = false;
                return;
            }
        } else {
            baseRecord.recordNumber = this.currentRecord;
            baseRecord.startVcn = 0L;
            AttributeExtent single = new AttributeExtent();
            single.recordNumber = this.currentRecord;
            single.startVcn = 0L;
            extents.add(single);
        }
        if (baseRecord.recordNumber == 0L) {
            this.valid = false;
            return;
        }
        byte[] record;
        if (baseRecord.recordNumber != this.currentRecord) {
            record = new byte[this.mftRecordSize];
            if (!this.readRecord(baseRecord.recordNumber, record)) {
                this.valid = false;
                return;
            }
        } else {
            record = this.mftBuffer;
        }
        int rootOffset = this.findAttribute(record, 144, 4, INDEX_NAME_BYTES);
        if (rootOffset == 0) {
            this.valid = false;
            return;
        }
        int entryOffset = rootOffset + 32 + 16 + (record[rootOffset + 48] & 0xFF) + ((record[rootOffset + 49] & 0xFF) << 8)
                + ((record[rootOffset + 50] & 0xFF) << 16) + ((record[rootOffset + 51] & 0xFF) << 24);
        int entryFlags = record[entryOffset + 12] & 0xFF;
        List subNodes = new ArrayList();
        for (; (entryFlags & 2) != 2; entryFlags = record[entryOffset + 12]) {
            if (!this.parseFileNameAttr(record, entryOffset)) {
                this.valid = false;
                return;
            }
            int entryLength = (record[entryOffset + 8] & 0xFF) + ((record[entryOffset + 9] & 0xFF) << 8);
            if ((entryFlags & 1) == 1) {
                int vcnOffset = entryOffset + entryLength - 8;
                subNodes.add(Long.valueOf((record[vcnOffset] & 0xFFL) + ((record[vcnOffset + 1] & 0xFFL) << 8)
                        + ((record[vcnOffset + 2] & 0xFFL) << 16) + ((record[vcnOffset + 3] & 0xFFL) << 24)
                        + ((record[vcnOffset + 4] & 0xFFL) << 32) + ((record[vcnOffset + 5] & 0xFFL) << 40)
                        + ((record[vcnOffset + 6] & 0xFFL) << 48) + ((record[vcnOffset + 7] & 0xFFL) << 56)));
            }
            entryOffset += entryLength;
        }
        if ((entryFlags & 1) == 1) {
            int vcnOffset = (record[entryOffset + 8] & 0xFF) + ((record[entryOffset + 9] & 0xFF) << 8) + entryOffset - 8;
            subNodes.add(Long.valueOf((record[vcnOffset] & 0xFFL) + ((record[vcnOffset + 1] & 0xFFL) << 8)
                    + ((record[vcnOffset + 2] & 0xFFL) << 16) + ((record[vcnOffset + 3] & 0xFFL) << 24)
                    + ((record[vcnOffset + 4] & 0xFFL) << 32) + ((record[vcnOffset + 5] & 0xFFL) << 40)
                    + ((record[vcnOffset + 6] & 0xFFL) << 48) + ((record[vcnOffset + 7] & 0xFFL) << 56)));
        }
        if (!subNodes.isEmpty()) {
            if (extents.isEmpty()) {
                this.valid = false;
                return;
            }
            indexBlock = new byte[this.indexBlockSize];
        }
        int lastExtent = -1;
        List runs = null;
        while (!subNodes.isEmpty()) {
            long vcn = (Long) subNodes.get(subNodes.size() - 1);
            subNodes.remove(subNodes.size() - 1);
            int extent = this.findExtentIndex(extents, vcn);
            if (lastExtent != extent) {
                byte[] extentRecord;
                // This compares against currentRecord rather than the base record, so an extent
                // stored in a different base record is read into its own buffer.
                if (((AttributeExtent) extents.get(extent)).recordNumber != this.currentRecord) {
                    extentRecord = new byte[this.mftRecordSize];
                    if (!this.readRecord(((AttributeExtent) extents.get(extent)).recordNumber, extentRecord)) {
                        this.valid = false;
                        return;
                    }
                } else {
                    extentRecord = this.mftBuffer;
                }
                int allocOffset = this.findAttribute(extentRecord, 160, 4, INDEX_NAME_BYTES);
                if (allocOffset == 0) {
                    this.valid = false;
                    return;
                }
                runs = this.parseDataRuns(extentRecord, allocOffset);
                if (runs == null) {
                    this.valid = false;
                    return;
                }
            } else {
                extent = lastExtent;
            }
            if (!this.readMappedRecord(this.mapToCluster(runs, vcn), indexBlock)) {
                this.valid = false;
                return;
            }
            int headerOffset = (indexBlock[24] & 0xFF) + 24 + ((indexBlock[25] & 0xFF) << 8) + ((indexBlock[26] & 0xFF) << 16);
            int blockEntry = ((indexBlock[27] & 0xFF) << 24) + headerOffset;
            int blockFlags;
            for (blockFlags = indexBlock[blockEntry + 12] & 0xFF; (blockFlags & 2) != 2; blockFlags = indexBlock[blockEntry + 12]) {
                if (!this.parseFileNameAttr(indexBlock, blockEntry)) {
                    this.valid = false;
                    return;
                }
                int entryLength = (indexBlock[blockEntry + 8] & 0xFF) + ((indexBlock[blockEntry + 9] & 0xFF) << 8);
                if ((blockFlags & 1) == 1) {
                    int vcnOffset = blockEntry + entryLength - 8;
                    subNodes.add(Long.valueOf((indexBlock[vcnOffset] & 0xFFL) + ((indexBlock[vcnOffset + 1] & 0xFFL) << 8)
                            + ((indexBlock[vcnOffset + 2] & 0xFFL) << 16) + ((indexBlock[vcnOffset + 3] & 0xFFL) << 24)
                            + ((indexBlock[vcnOffset + 4] & 0xFFL) << 32) + ((indexBlock[vcnOffset + 5] & 0xFFL) << 40)
                            + ((indexBlock[vcnOffset + 6] & 0xFFL) << 48) + ((indexBlock[vcnOffset + 7] & 0xFFL) << 56)));
                }
                blockEntry += entryLength;
            }
            if ((blockFlags & 1) == 1) {
                int vcnOffset = (indexBlock[blockEntry + 8] & 0xFF) + ((indexBlock[blockEntry + 9] & 0xFF) << 8) + blockEntry - 8;
                subNodes.add(Long.valueOf((indexBlock[vcnOffset] & 0xFFL) + ((indexBlock[vcnOffset + 1] & 0xFFL) << 8)
                        + ((indexBlock[vcnOffset + 2] & 0xFFL) << 16) + ((indexBlock[vcnOffset + 3] & 0xFFL) << 24)
                        + ((indexBlock[vcnOffset + 4] & 0xFFL) << 32) + ((indexBlock[vcnOffset + 5] & 0xFFL) << 40)
                        + ((indexBlock[vcnOffset + 6] & 0xFFL) << 48) + ((indexBlock[vcnOffset + 7] & 0xFFL) << 56)));
            }
            lastExtent = extent;
        }

        // Sorting uses the entry types' own ordering, and positions used by selection and transfer
        // refer to this sorted order.
        Collections.sort(this.folders);
        Collections.sort(this.files);
        this.selectedCount = 0;
        this.selectedNonAudioCount = 0;
    }

    /**
     * Returns the combined position of the single selected item, or -1 unless exactly one item is
     * selected; the second loop carries the same index on past the folders into the files.
     */
    @Override
    public int getSingleSelectedIndex() {
        boolean found = false;
        int index;
        if (this.selectedCount == 1) {
            index = 0;
            while (index < this.folders.size() && !found) {
                found = ((FolderEntry) this.folders.get(index)).selected;
                if (!found) {
                    index++;
                }
            }
            while (index < this.files.size() + this.folders.size() && !found) {
                found = ((FileEntry) this.files.get(index - this.folders.size())).selected;
                if (!found) {
                    index++;
                }
            }
        } else index = -1;
        return index;
    }

    @Override
    public synchronized long getFreeSpace() {
        return 0L;
    }

    @Override
    public long getTotalSpace() {
        return 0L;
    }

    /**
     * Marks the selected items for the next transfer and enters COPY mode; prepareTransfer later
     * queues whatever is marked.
     */
    @Override
    public void copySelected() {
        int i;
        for (i = 0; i < this.folders.size(); ++i) {
            if (((FolderEntry) this.folders.get(i)).selected) ((FolderEntry) this.folders.get(i)).marked = true;
        }
        for (i = 0; i < this.files.size(); ++i) {
            if (((FileEntry) this.files.get(i)).selected) ((FileEntry) this.files.get(i)).marked = true;
        }
        this.mode = ActionMode.COPY;
    }

    /**
     * Unmarks everything only while in COPY mode, then returns to NORMAL.
     */
    @Override
    public void clearCopied() {
        if (this.mode == ActionMode.COPY) {
            int i;
            for (i = 0; i < this.folders.size(); ++i) {
                if (((FolderEntry) this.folders.get(i)).marked) ((FolderEntry) this.folders.get(i)).marked = false;
            }
            for (i = 0; i < this.files.size(); ++i) {
                if (((FileEntry) this.files.get(i)).marked) ((FileEntry) this.files.get(i)).marked = false;
            }
            this.mode = ActionMode.NORMAL;
        }
    }

    /**
     * Advances to the next item to copy, depth-first. At each level files come before folders,
     * both taken from the ends of the pending stacks, and a folder is opened as it is taken, so
     * its children come next. When a level runs out, it is dropped and counted in popCount, the
     * parent's remaining counts are restored, and the call retries. It returns false only when
     * depth 0 has nothing left.
     */
    @Override
    public boolean nextTransferItem() {
        boolean result = false;
        if (this.pendingFiles.size() != 0) {
            // At depth 0 every pending item belongs to the top level, so no counter limits what is
            // taken.
            if (this.depth == 0) {
                this.currentFolder = null;
                this.currentFile = (FileEntry) this.pendingFiles.get(this.pendingFiles.size() - 1);
                this.pendingFiles.remove(this.pendingFiles.size() - 1);
                return true;
            }
            // Below the top level, fileCountHere stops this level from taking files that a parent
            // level queued lower in the stack.
            if (this.fileCountHere != 0) {
                this.currentFolder = null;
                this.currentFile = (FileEntry) this.pendingFiles.get(this.pendingFiles.size() - 1);
                this.pendingFiles.remove(this.pendingFiles.size() - 1);
                --this.fileCountHere;
                return true;
            }
        }
        if (this.pendingFolders.size() != 0) {
            if (this.depth == 0) {
                this.currentFolder = (FolderEntry) this.pendingFolders.get(this.pendingFolders.size() - 1);
                this.currentFile = null;
                this.pendingFolders.remove(this.pendingFolders.size() - 1);
                // An empty folder is still returned as an item, but depth and changed stay as they
                // were.
                if (this.openFolder(this.currentFolder)) {
                    ++this.depth;
                    this.changed = true;
                }
                return true;
            }
            if (this.folderCountHere != 0) {
                this.currentFolder = (FolderEntry) this.pendingFolders.get(this.pendingFolders.size() - 1);
                this.currentFile = null;
                this.pendingFolders.remove(this.pendingFolders.size() - 1);
                --this.folderCountHere;
                if (this.openFolder(this.currentFolder)) {
                    ++this.depth;
                    this.changed = true;
                }
                return true;
            }
        }
        // Example: folder A holds file x and folder B, and B holds file y; the calls return A, x,
        // B and y, then pop two levels and return false with popCount 2.
        if (this.depth != 0) {
            ++this.popCount;
            this.folderCountStack.remove(this.depth - 1);
            this.fileCountStack.remove(this.depth - 1);
            --this.depth;
            if (this.depth != 0) {
                this.fileCountHere = (Integer) this.fileCountStack.get(this.depth - 1);
                this.folderCountHere = (Integer) this.folderCountStack.get(this.depth - 1);
            } else {
                this.fileCountHere = 0;
                this.folderCountHere = 0;
            }
            result = this.nextTransferItem();
        }
        return result;
    }

    @Override
    public boolean isCurrentItemDirectory() {
        return (this.currentFolder != null);
    }

    /**
     * Reports and clears the flag that nextTransferItem sets on entering a non-empty folder, so
     * each entry is reported once.
     */
    @Override
    public boolean consumeFolderEntered() {
        boolean result = false;
        if (this.changed) {
            result = true;
            this.changed = false;
        }
        return result;
    }

    /**
     * This is the most that readChunk or readBuffer returns from one non-resident read.
     */
    @Override
    public int getChunkSize() {
        return this.bytesPerCluster;
    }

    /**
     * Uses the folder when the current item is a folder; otherwise currentFile must be set.
     */
    @Override
    public String getCurrentItemName() {
        return this.currentFolder != null ? this.currentFolder.name : this.currentFile.name;
    }

    @Override
    public long getCurrentItemSize() {
        return this.currentFolder != null ? 0L : this.currentFile.fileSize;
    }

    @Override
    public void enterTargetFolder() { }

    /**
     * Must run after refresh and before nextTransferItem. It resets all traversal state and queues
     * each marked folder and file of the listing. The queues fill in listing order, so
     * nextTransferItem, which takes from the end, returns them in reverse.
     */
    @Override
    public void prepareTransfer() {
        this.pendingFolders = new ArrayList();
        this.pendingFiles = new ArrayList();
        this.folderCountStack = new ArrayList();
        this.fileCountStack = new ArrayList();
        this.currentFolder = null;
        this.currentFile = null;
        this.depth = 0;
        this.changed = false;
        this.popCount = 0;
        this.fileCountHere = 0;
        this.folderCountHere = 0;
        this.currentVcn = -1L;
        int i;
        for (i = 0; i < this.folders.size(); ++i) {
            if (((FolderEntry) this.folders.get(i)).marked) this.pendingFolders.add(this.folders.get(i));
        }
        for (i = 0; i < this.files.size(); ++i) {
            if (((FileEntry) this.files.get(i)).marked) this.pendingFiles.add(this.files.get(i));
        }
        this.fileCount = this.pendingFiles.size();
    }

    /**
     * Afterwards the queues are null, so prepareTransfer must run again before any further
     * nextTransferItem call.
     */
    @Override
    public void clearTransfer() {
        this.runExtents = null;
        this.dataRuns = null;
        this.pendingFolders = null;
        this.pendingFiles = null;
        this.folderCountStack = null;
        this.fileCountStack = null;
    }

    /**
     * Returns the number of folder levels finished since the previous call and resets it.
     */
    @Override
    public int takeCompletedFolderCount() {
        int count = this.popCount;
        this.popCount = 0;
        return count;
    }

    @Override
    public void leaveTargetFolder() { }

    /**
     * Uses the same decoding and filtering as readIndexEntries, but adds the entry to the listing
     * instead of the transfer queues and sets isAudio for files; it leaves fileCount and the found
     * counters alone.
     */
    private boolean parseFileNameAttr(byte[] block, int entryOffset) {
        boolean result = true;
        boolean isAudio = false;
        int fileName = entryOffset + 16;
        // namespace 2 is a DOS-only name
        if ((block[fileName + 65] & 255) != 2) {
            int flags = (block[fileName + 56] & 255) + ((block[fileName + 57] & 255) << 8)
                    + ((block[fileName + 58] & 255) << 16) + ((block[fileName + 59] & 255) << 24);
            if (flags != 0 && (flags & 4) != 4 && (flags & 0x800) != 2048 && (flags & 0x4000) != 16384
                    && ((flags & 2) != 2 || this.allowCompressed)) {
                long recordNumber = (block[entryOffset] & 0xFFL) + ((block[entryOffset + 1] & 0xFFL) << 8)
                        + ((block[entryOffset + 2] & 0xFFL) << 16) + ((block[entryOffset + 3] & 0xFFL) << 24)
                        + ((block[entryOffset + 4] & 0xFFL) << 32) + ((block[entryOffset + 5] & 0xFFL) << 40);
                int nameBytes = (block[fileName + 64] & 255) * 2;
                String name;
                try {
                    name = new String(block, fileName + 66, nameBytes, "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
                // directory flag
                if ((flags & 0x10000000) == 268435456) {
                    FolderEntry folder = new FolderEntry();
                    folder.name = name;
                    folder.recordNumber = recordNumber;
                    folder.selected = false;
                    folder.marked = false;
                    this.folders.add(folder);
                } else {
                    FileEntry file = new FileEntry();
                    file.name = name;
                    file.recordNumber = recordNumber;
                    file.fileSize = (block[fileName + 48] & 0xFFL) + ((block[fileName + 49] & 0xFFL) << 8)
                            + ((block[fileName + 50] & 0xFFL) << 16) + ((block[fileName + 51] & 0xFFL) << 24)
                            + ((block[fileName + 52] & 0xFFL) << 32) + ((block[fileName + 53] & 0xFFL) << 40)
                            + ((block[fileName + 54] & 0xFFL) << 48) + ((block[fileName + 55] & 0xFFL) << 56);
                    file.selected = false;
                    file.marked = false;
                    // The extension is the text after the last dot: "a.b.flac" gives "flac" and
                    // counts as audio, "notes." gives an empty extension, and a name with no dot
                    // is never audio.
                    int dot = file.name.lastIndexOf(".");
                    if (dot >= 0) {
                        String extension = file.name.substring(dot + 1);
                        for (int k = 0; k < AUDIO_EXTENSIONS.length && !isAudio; ++k) {
                            if (extension.contentEquals(AUDIO_EXTENSIONS[k])) isAudio = true;
                        }
                        file.isAudio = isAudio;
                    } else file.isAudio = false;

                    this.files.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Accepts a boot sector that has the NTFS OEM id, 256 to 4096 bytes per sector, a power-of-two
     * count of 1 to 128 sectors per cluster, clusters of at most 64 KiB, and zero bytes in fields
     * 14-20, 22-23 and 32-35. 512 bytes with 128 sectors per cluster makes 65536 and passes, while
     * 4096 with 32 makes 131072 and fails.
     */
    public static boolean isNtfsBootSector(byte[] sector) {
        boolean found = false;
        // OEM id "NTFS    "
        if (sector[3] == 78 && sector[4] == 84 && sector[5] == 70 && sector[6] == 83
                && sector[7] == 32 && sector[8] == 32 && sector[9] == 32 && sector[10] == 32) {
            int sectorBytes;
            if ((sectorBytes = (sector[11] & 255) + ((sector[12] & 255) << 8)) < 256 || sectorBytes > 4096) {
                return false;
            }
            int clusterSectorCount;
            switch (clusterSectorCount = sector[13] & 255) {
                case 1:
                case 2:
                case 4:
                case 8:
                case 16:
                case 32:
                case 64:
                case 128:
                    if (sectorBytes * clusterSectorCount > 65536) {
                        return false;
                    } else if (sector[14] == 0 && sector[15] == 0 && sector[16] == 0 && sector[17] == 0
                            && sector[18] == 0 && sector[19] == 0 && sector[20] == 0 && sector[22] == 0
                            && sector[23] == 0 && sector[32] == 0 && sector[33] == 0 && sector[34] == 0
                            && sector[35] == 0) {
                        found = true;
                    }
                    break;
                default:
                    return false;
            }
        }
        return found;
    }
}
