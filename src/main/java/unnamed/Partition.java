/*
 * One MBR partition slot: its detected file system and its starting sector.
 */
package unnamed;

public class Partition {
    public FileSystemType type;
    long firstSector;

    Partition() {}
}
