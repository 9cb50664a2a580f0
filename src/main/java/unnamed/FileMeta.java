package unnamed;

/**
 * Plain data holder with package-private fields and no behaviour.
 */
class FileMeta {
    byte kind;
    long size;
    int flags;
}
