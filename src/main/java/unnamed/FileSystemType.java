/*
 * File system kinds; EMPTY marks partition slots PartitionTable does not recognize.
 */
package unnamed;

public enum FileSystemType {
    FAT32,
    NTFS,
    EMPTY,
}
