/*
 * Describes one folder entry of a listing. Entries sort by name ignoring case, then
 * case-sensitively, so names that differ only in case keep a fixed order.
 */
package unnamed;

class FolderEntry implements Comparable {
    String name;
    long recordNumber;
    boolean marked;
    boolean selected;

    public FolderEntry() {

    }

    public int compareByName(FolderEntry other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        if(result == 0) {
            result = name.compareTo(other.name);
        }
        return result;
    }

    @Override
    public int compareTo(Object another) {
        return compareByName((FolderEntry)another);
    }
}
