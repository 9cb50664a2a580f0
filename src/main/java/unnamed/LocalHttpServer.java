package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves files of a model to other apps over HTTP: one file as GET /<filename> with its MIME type,
 * or each entry of a playlist as GET /<entry path>. The bytes come through the model's streaming
 * cursor (openStreamAt, then readBuffer), which one response holds at a time.
 */
public class LocalHttpServer extends NanoHTTPD {
    final FileManagerModel model;
    final String filename;
    final String mimetype;
    final PlaylistManager playlist;
    final ReentrantLock cursorLock = new ReentrantLock();

    public LocalHttpServer(int port, FileManagerModel model, String filename, String mimetype) {
        super(port);
        this.model = model;
        this.filename = filename;
        this.mimetype = mimetype;
        this.playlist = null;
    }

    public LocalHttpServer(int port, FileManagerModel model, PlaylistManager playlist) {
        super(port);
        this.model = model;
        this.filename = null;
        this.mimetype = null;
        this.playlist = playlist;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().substring(1);
        int index = -1;
        String type = mimetype;
        if (playlist == null) {
            if (path.equals(filename)) index = model.indexOfName(filename);
        } else {
            for (Object item : playlist.entries) {
                PlaylistEntry entry = (PlaylistEntry) item;
                if (entry.path.equals(path)) {
                    // size holds the entry's row, or a negative value for a file not listed
                    index = entry.size >= 0 ? entry.size : model.indexOfName(entry.path);
                    type = getMimeTypeForFile(path);
                    break;
                }
            }
        }
        if (index < 0) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        long size = model.getSizeAt(index);
        return newFixedLengthResponse(Response.Status.OK, type, new CursorStream(index, size), size);
    }

    /**
     * Reads one file through the model's cursor, readBuffer's chunks cut to the file's size.
     */
    class CursorStream extends InputStream {
        final int index;
        long remaining;
        byte[] chunk;
        int chunkLength, chunkPosition;
        boolean locked;

        CursorStream(int index, long size) {
            this.index = index;
            this.remaining = size;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (chunkPosition == chunkLength) {
                if (remaining == 0) return -1;
                if (!locked) {
                    cursorLock.lock();
                    locked = true;
                    model.openStreamAt(index);
                    chunk = new byte[model.getChunkSize()];
                }
                int read = model.readBuffer(chunk);
                if (read <= 0) throw new IOException("read failed");
                chunkLength = (int) Math.min(read, remaining);
                chunkPosition = 0;
                remaining -= chunkLength;
            }
            int count = Math.min(len, chunkLength - chunkPosition);
            System.arraycopy(chunk, chunkPosition, b, off, count);
            chunkPosition += count;
            return count;
        }

        @Override
        public void close() {
            if (locked) {
                locked = false;
                cursorLock.unlock();
            }
        }
    }
}
