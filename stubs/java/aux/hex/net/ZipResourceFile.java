// Stand-in for the aux.hex.net helper library's ZipResourceFile, which no registry serves:
// written from its callers in scratch.hex.net and the zip format, not from its maker's code.
package aux.hex.net;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Reads the stored (uncompressed) entries of one or more zip files in place: each entry is a
 * range of its file, handed out as an AssetFileDescriptor with its own file descriptor, so several
 * threads may read at once. A later file's entry replaces an earlier one of the same name.
 */
public class ZipResourceFile {

    private static final int END_OF_CENTRAL_DIR = 0x06054b50;
    private static final int CENTRAL_DIR_ENTRY = 0x02014b50;

    private static class Entry {
        File file;
        long offset;
        long length;
    }

    private final HashMap<String, Entry> entries = new HashMap<>();

    public ZipResourceFile(String[] zipPaths) throws IOException {
        for (String path : zipPaths) {
            readCentralDirectory(new File(path));
        }
    }

    /** The entry's bytes, or null when no zip holds it (or it is compressed). */
    public AssetFileDescriptor getAssetFileDescriptor(String name) {
        Entry entry = entries.get(name);
        if (entry == null) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.offset, entry.length);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private void readCentralDirectory(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // the end record sits in the last 22 bytes plus a comment of up to 65535
            int tail = (int) Math.min(raf.length(), 22 + 65535);
            ByteBuffer end = read(raf, raf.length() - tail, tail);
            int pos = tail - 22;
            while (pos >= 0 && end.getInt(pos) != END_OF_CENTRAL_DIR) {
                pos--;
            }
            if (pos < 0) {
                throw new IOException("not a zip file: " + file);
            }
            int count = end.getShort(pos + 10) & 0xffff;
            int dirSize = end.getInt(pos + 12);
            long dirOffset = end.getInt(pos + 16) & 0xffffffffL;
            ByteBuffer dir = read(raf, dirOffset, dirSize);
            int p = 0;
            for (int i = 0; i < count && dir.getInt(p) == CENTRAL_DIR_ENTRY; i++) {
                int method = dir.getShort(p + 10) & 0xffff;
                long size = dir.getInt(p + 20) & 0xffffffffL;
                int nameLength = dir.getShort(p + 28) & 0xffff;
                int extraLength = dir.getShort(p + 30) & 0xffff;
                int commentLength = dir.getShort(p + 32) & 0xffff;
                long localHeader = dir.getInt(p + 42) & 0xffffffffL;
                byte[] name = new byte[nameLength];
                dir.position(p + 46);
                dir.get(name);
                if (method == 0) {
                    // the data follows the local header, whose extra field may differ from the central one
                    ByteBuffer local = read(raf, localHeader, 30);
                    Entry entry = new Entry();
                    entry.file = file;
                    entry.offset = localHeader + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                    entry.length = size;
                    entries.put(new String(name, "UTF-8"), entry);
                }
                p += 46 + nameLength + extraLength + commentLength;
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
