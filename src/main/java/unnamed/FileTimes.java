package unnamed;

/**
 * Four timestamps of one file; each is 0 until set.
 */
class FileTimes {
    long createdTime;
    long modifiedTime;
    long accessedTime;
    long changedTime;
}
