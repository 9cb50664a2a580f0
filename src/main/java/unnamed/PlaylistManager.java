/*
 * Builds a playlist of PlaylistEntry items and reads or writes it as M3U text. loadPlaylist picks
 * the character set from the file extension. readPlaylist then parses either the extended #EXTM3U
 * form or the plain one-path-per-line form and appends to entries. Each entry's size is
 * listener.indexOfName of its path, where a negative value marks a file not in the list. Its url
 * points to a server on localhost port 8080. addEntry appends one item directly, and savePlaylist
 * writes all entries in extended form.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds PlaylistEntry items. A malformed #EXTM3U file adds none.
 */
public class PlaylistManager {

    /**
     * Raw list holding PlaylistEntry items; loading appends to it, so repeated loads accumulate
     * entries.
     */
    List entries;
    int count;
    FileManagerModel listener;

    public PlaylistManager(FileManagerModel listener) {

        entries = new ArrayList<PlaylistEntry>();
        count = 0;

        this.listener = listener;
    }

    /**
     * All non-empty lines are read before any entry is built, so a read error adds nothing.
     */
    private void readPlaylist(File file, String encoding) {

        List<String> rawEntries = new ArrayList<String>();
        InputStream in = null;

        try {
            in = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
            String line;
            while ((line = reader.readLine()) != null) {
                if(line.contentEquals("") == false) {
                    // Backslashes become slashes, so "dir\song.mp3" becomes "dir/song.mp3" and the
                    // title split below finds the name.
                    rawEntries.add(line.replace('\\', '/'));
                }
            }
            reader.close();
            in.close();
        } catch(IOException e) {
            /// a read error ends the method
            try {
                if(in != null) in.close();
            } catch(IOException closing) {
            }
            return;
        }

        if(rawEntries.isEmpty() == false) {

            // Any first line containing #EXTM3U selects the extended form; that header line is not
            // itself an entry.
            if(rawEntries.get(0).contains("#EXTM3U")) {

                // After the header, the lines must pair up as an info line followed by a path, so
                // 5 lines give 2 entries while 4 lines load nothing.
                if((rawEntries.size() - 1) %2 == 0) {

                    // Records where this file's entries start, so a bad pair removes only what
                    // this call added.
                    int firstEntry = entries.size();

                    for(int i=1; i<rawEntries.size(); i+=2) {

                        PlaylistEntry listEntry = new PlaylistEntry();

                        // A non-#EXTINF line in an info slot discards every entry of this file.
                        if(rawEntries.get(i).startsWith("#EXTINF:") == false) {
                            entries.subList(firstEntry, entries.size()).clear();
                            return;
                        }

                        // Position of the first comma. When it is -1, the title becomes the whole
                        // trimmed line and the duration cannot be parsed.
                        int colonPosition = rawEntries.get(i).indexOf(",");

                        listEntry.title = rawEntries.get(i).substring(colonPosition + 1).trim();
                        listEntry.path = rawEntries.get(i + 1);
                        listEntry.url = "http://localhost:8080/" + listEntry.path;
                        listEntry.size = listener.indexOfName(listEntry.path);

                        if(listEntry.size < 0) {
                            /// Unknown file, duration will also be unknown
                            listEntry.duration = -2;
                        } else {
                            try {
                                // The duration lies between the 8-character "#EXTINF:" prefix and
                                // the comma, so "#EXTINF:215,Song" gives 215 and the title "Song".
                                listEntry.duration = Integer.parseInt(rawEntries.get(i).substring(8, colonPosition).trim());
                            } catch(NumberFormatException | StringIndexOutOfBoundsException e) {
                                /// No comma or no number: the duration is unknown
                                listEntry.duration = -1;
                            }
                        }

                        entries.add(listEntry);
                        Log.d("NUOFM", "Adding tittle: " + listEntry.title);
                    }
                } else {
                    /// nothing of this file is loaded
                    return;
                }
            } else {

                // Plain form is one path per line. The title is the file name without extension,
                // so "dir/song.mp3" gives "song"; without a dot in the name the whole name is used.
                for(int i=0; i<rawEntries.size(); i++) {

                    PlaylistEntry listEntry = new PlaylistEntry();

                    int dotPosition = rawEntries.get(i).lastIndexOf(".");
                    // A dot before the last slash belongs to a folder: "a.b/song" gives dot 1 and
                    // slash 3, so the full length is used and the title is "song".
                    if(dotPosition <= rawEntries.get(i).lastIndexOf("/")) {
                        dotPosition = rawEntries.get(i).length();
                    }
                    int slashPosition = rawEntries.get(i).lastIndexOf("/");

                    listEntry.title = rawEntries.get(i).substring(slashPosition + 1, dotPosition);
                    listEntry.path = rawEntries.get(i);
                    listEntry.url = "http://localhost:8080/" + listEntry.path;
                    listEntry.size = listener.indexOfName(listEntry.path);

                    if (listEntry.size < 0) {
                        /// Unknown file, duration will also be unknown
                        listEntry.duration = -2;
                    } else {
                        /// Assume we don't know the duration
                        listEntry.duration = -1;
                    }

                    entries.add(listEntry);
                    Log.d("NUOFM", "Adding tittle: " + listEntry.title);
                }
            }
        }
    }

    public void addEntry(ListItem item) {
        PlaylistEntry entry = new PlaylistEntry();

        entry.path = item.name;
        // The item's index goes into size, the same field where readPlaylist keeps the indexOfName
        // result.
        entry.size = item.index;
        entry.title = item.name;

        entry.duration = -1;
        entry.url = "http://localhost:8080/" + item.name;

        entries.add(entry);
        Log.d("NUOFM", "Adding tittle: " + entry.title);
    }

    /**
     * Only a lowercase "m3u" extension reads as ISO-8859-1, and any other extension, such as m3u8,
     * reads as UTF-8. A name without a dot loads nothing.
     */
    public void loadPlaylist(File file) {
        int dotPos = file.getName().lastIndexOf('.');
        if(dotPos >= 0) {
            String extension = file.getName().substring(dotPos + 1);
            if(extension.contentEquals("m3u")) {
                readPlaylist(file, "ISO-8859-1");
            } else {
                readPlaylist(file, "UTF-8");
            }
        }
    }

    /**
     * Returns false on any open or write error and true otherwise; the output is always the
     * extended form in UTF-8.
     */
    public boolean savePlaylist(File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write("#EXTM3U\n");
            for(int i=0; i<entries.size(); i++) {
                PlaylistEntry entry = (PlaylistEntry)entries.get(i);
                // Durations of -1 and -2 are written as they are. The second line holds the url,
                // so reading this file back makes that url the entry's path.
                writer.write("#EXTINF:" + entry.duration + "," + entry.title + "\n");
                writer.write(entry.url + "\n");
            }
            writer.flush();
            writer.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // Closed on the error paths too; a second close does nothing
            try {
                if(out != null) out.close();
            } catch (IOException e) {
            }
        }
        return true;
    }
}
