/*
 * Describes one file entry of a listing. Entries sort by name ignoring case, then
 * case-sensitively, so names that differ only in case keep a fixed order.
 */
package unnamed;

class FileEntry implements Comparable {
    String name;
    long fileSize;
    boolean marked;
    boolean selected;
    boolean isAudio;
    long recordNumber;

    FileEntry() {

    }

    public int compareByName(FileEntry other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        if(result == 0) {
            result = name.compareTo(other.name);
        }
        return result;
    }

    @Override
    public int compareTo(Object another) {
        return compareByName((FileEntry)another);
    }
}
