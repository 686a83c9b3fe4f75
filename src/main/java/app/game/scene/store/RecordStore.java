package app.game.scene.store;

import game.sms.LJXWS_MMSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Named records of ints and bytes, each a file in the application's private storage, so they
 * survive restarts. A record is written whole between openWrite and closeWrite, and read between
 * openRead and closeRead. Values past the end of a record read as 0.
 */
public final class RecordStore {
    private static RecordStore instance;

    private String writeName;
    private ByteArrayOutputStream written;
    private DataOutputStream out;
    private DataInputStream in;

    private RecordStore() {
    }

    public static synchronized RecordStore getInstance() {
        if (instance == null) {
            instance = new RecordStore();
        }
        return instance;
    }

    public static boolean exists(String name) {
        return file(name).exists();
    }

    private static File file(String name) {
        return new File(LJXWS_MMSMS.instance.getFilesDir(), name);
    }

    public void openWrite(String name) {
        writeName = name;
        written = new ByteArrayOutputStream();
        out = new DataOutputStream(written);
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeByte(int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the record: written to a temporary file first and then renamed over the old one,
     * so an interrupted save leaves the previous record intact. A failed save is reported on
     * the log and the game goes on.
     */
    public void closeWrite() {
        File target = file(writeName);
        File temp = new File(target.getPath() + ".tmp");
        try {
            FileOutputStream stream = new FileOutputStream(temp);
            try {
                written.writeTo(stream);
                stream.getFD().sync();
            } finally {
                stream.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp + " to " + target);
            }
        } catch (IOException e) {
            System.err.println("saving record " + writeName + " failed: " + e);
        }
        writeName = null;
        written = null;
        out = null;
    }

    /** Reads the whole record; one that cannot be read reads as empty. */
    public void openRead(String name) {
        File source = file(name);
        byte[] data = new byte[(int) source.length()];
        try {
            FileInputStream stream = new FileInputStream(source);
            try {
                int done = 0;
                while (done < data.length) {
                    int count = stream.read(data, done, data.length - done);
                    if (count < 0) {
                        break;
                    }
                    done += count;
                }
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            System.err.println("reading record " + name + " failed: " + e);
            data = new byte[0];
        }
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public void closeRead() {
        in = null;
    }
}
