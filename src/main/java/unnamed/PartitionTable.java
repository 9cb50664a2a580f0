/*
 * Reads the first 512-byte sector of a block device as a master boot record and keeps its four
 * primary slots. Slots with a FAT32 or NTFS type byte get that type and their starting sector; the
 * others are EMPTY. If no slot matches, the sector itself is tested as an NTFS boot sector, then
 * as a FAT32 one. A match becomes partition 0 starting at sector 0.
 */
package unnamed;

public class PartitionTable {

    Partition[] partitions;
    int partitionCount;
    boolean bootable;

    public PartitionTable(BlockDevice block) {
        int blockSize = block.getBlockSize();
        int sectorsPerBlock = 1;
        // Smaller blocks are read several at a time to fill one 512-byte sector, so 256-byte
        // blocks mean 2 blocks are read.
        if (blockSize < 512) {
            sectorsPerBlock = 512 / blockSize;
        }
        byte[] mbrRawData = new byte[512];

        // On a failed read or a missing 0x55AA signature, partitions stays null and getPartitions
        // returns null.
        if (block.readBlocks(mbrRawData, 0, sectorsPerBlock) == false) {
            bootable = false;
            return;
        }

        if (mbrRawData[510] != 0x55 || mbrRawData[511] != (byte)0xAA) {
            bootable = false;
            return;
        }

        partitions = new Partition[4];
        partitionCount = 0;

        for(int i=0; i<4; i++) {
            byte type = mbrRawData[446 + i*16 + 4];
            partitions[i] = new Partition();
            if(type == 0x0B || type == 0x0C) {
                partitionCount++;
                partitions[i].type = FileSystemType.FAT32;
                // The starting sector is the 4-byte little-endian field at offset 8 of the entry;
                // bytes 00 08 00 00 give 2048.
                partitions[i].firstSector = (((long)mbrRawData[446 + i*16 + 8]) & 0xFF) +
                        ((((long)mbrRawData[446 + i*16 + 9]) & 0xFF) << 8) +
                        ((((long)mbrRawData[446 + i*16 + 10]) & 0xFF) << 16) +
                        ((((long)mbrRawData[446 + i*16 + 11]) & 0xFF) << 24);
            } else if(type == 0x07) {
                partitionCount++;
                partitions[i].type = FileSystemType.NTFS;
                partitions[i].firstSector = (((long)mbrRawData[446 + i*16 + 8]) & 0xFF) +
                        ((((long)mbrRawData[446 + i*16 + 9]) & 0xFF) << 8) +
                        ((((long)mbrRawData[446 + i*16 + 10]) & 0xFF) << 16) +
                        ((((long)mbrRawData[446 + i*16 + 11]) & 0xFF) << 24);
            } else {
                partitions[i].type = FileSystemType.EMPTY;
                partitions[i].firstSector = 0;
            }
        }

        if(partitionCount == 0) {
            if(NtfsFileSystem.isNtfsBootSector(mbrRawData)) {
                partitions[0].type = FileSystemType.NTFS;
                partitions[0].firstSector = 0;
                partitionCount = 1;
                bootable = true;
            }
            else if(Fat32FileSystem.isValidBootSector(mbrRawData)) {
                partitions[0].type = FileSystemType.FAT32;
                partitions[0].firstSector = 0;
                partitionCount = 1;
                bootable = true;
            } else {
                bootable = false;
            }
        } else {
            bootable = true;
        }
    }

    public boolean isBootable() {
        return bootable;
    }

    public Partition[] getPartitions() {
        return partitions;
    }
}
