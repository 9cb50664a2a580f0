/*
 * Plain data holder pairing a lun byte with a blockCount and a blockSize.
 */
package unnamed;

class LunInfo {
    byte lun;
    long blockCount;
    int blockSize;
}
