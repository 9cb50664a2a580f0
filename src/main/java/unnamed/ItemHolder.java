/*
 * Mutable holder grouping a value, a raw list and a FileEntry2 in package-private fields, with no
 * behavior.
 */
package unnamed;

import java.util.List;

final class ItemHolder {
    Object value;
    List items;
    FileEntry2 file;
}
