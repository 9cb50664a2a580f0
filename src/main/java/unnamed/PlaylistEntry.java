package unnamed;

///////////////////////////////////////////////////////
/// Single playlist entry
///////////////////////////////////////////////////////
class PlaylistEntry {
    public String title;
    public String url;				/// URL of the item on the local server
    public String path;
    public int size;				/// < 0 if the file is not in the file list
    /**
     * -1 means unknown duration; -2 means the file is not in the list.
     */
    public int duration;												
}
