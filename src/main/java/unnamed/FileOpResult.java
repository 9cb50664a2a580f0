/*
 * Result codes; FileBrowser's create and rename methods return some of them.
 */
package unnamed;

public enum FileOpResult {
    NO_ERROR,
    EXISTING_FILENAME,
    INVALID_FILENAME,
    ILLEGAL_FILENAME,
    NOT_ENOUGH_MEMORY,
    TOO_BIG,
    UNKNOWN_ERROR,
}
