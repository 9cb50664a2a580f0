package unnamed;

/**
 * One selected entry: its name and its row in the listing.
 */
class ListItem {
    String name;
    int index;
}
