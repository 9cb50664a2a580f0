package unnamed;

/**
 * The entry type of ItemHolder.file; nothing reads a member of it.
 */
class FileEntry2 {
}
