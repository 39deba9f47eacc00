// Stand-in for the kernel TUN device that VpnService.Builder.establish() opens on Android (this host
// has none). The app's end reads one IPv4 packet per read and writes one per write; the other end
// is kept for a driver that writes packets in and reads the replies.
// Two files carry the packets: the driver appends a packet to "in" only after the app has read
// the one before it; the app's writes go to "out" (PacketSink writes through a dup()). Files,
// because a read of a file is never refused for want of data, while the JVM throws where Android
// returns 0 from a non-blocking read (ZennoRelVpnService makes the descriptor non-blocking).
package tunhost;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

public class TunDevice {
    private static TunDevice current;

    private final File dir;
    private final File in;
    private final File out;
    private final AppEnd appEnd;
    private final FileOutputStream driverIn;
    private final FileChannel appReadPosition;
    private final RandomAccessFile driverOut;
    private volatile boolean closed;

    /** The device the last establish() opened. */
    public static synchronized TunDevice current() {
        return current;
    }

    static synchronized TunDevice open() throws IOException {
        current = new TunDevice();
        return current;
    }

    private TunDevice() throws IOException {
        dir = Files.createTempDirectory("tun").toFile();
        in = new File(dir, "in");
        out = new File(dir, "out");
        in.createNewFile();
        out.createNewFile();
        appEnd = new AppEnd(ParcelFileDescriptor.open(in, ParcelFileDescriptor.MODE_READ_ONLY));
        driverIn = new FileOutputStream(in, true);
        // the app's read offset, shared with its descriptor
        appReadPosition = new FileInputStream(appEnd.getFileDescriptor()).getChannel();
        driverOut = new RandomAccessFile(out, "r");
    }

    ParcelFileDescriptor appEnd() {
        return appEnd;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Hands the app one packet, once it has read the previous one (false: not read in time).
     */
    public synchronized boolean write(byte[] packet, long timeoutMs) throws IOException, InterruptedException {
        // Waits until the app's read offset reaches the end of "in", so each app read gets exactly
        // one packet, as a TUN read does; a kernel TUN needs no such wait.
        if (!waitFor(timeoutMs, true, 0)) {
            return false;
        }
        driverIn.write(packet);
        driverIn.flush();
        return true;
    }

    /**
     * The next packet the app wrote, or null after timeoutMs.
     */
    public synchronized byte[] read(long timeoutMs) throws IOException, InterruptedException {
        if (!waitFor(timeoutMs, false, 20)) {
            return null;
        }
        // The file keeps no packet boundaries as a TUN does, so the IPv4 total-length field two
        // bytes into the packet tells how many bytes to take, e.g. 0x003C gives a 60-byte packet.
        long start = driverOut.getFilePointer();
        driverOut.seek(start + 2);
        int length = driverOut.readUnsignedShort();
        driverOut.seek(start);
        if (!waitFor(timeoutMs, false, length)) {
            return null;
        }
        byte[] packet = new byte[length];
        driverOut.readFully(packet);
        return packet;
    }

    private boolean waitFor(long timeoutMs, boolean consumed, int bytes) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (consumed ? !closed && appReadPosition.position() < in.length()
                : driverOut.length() - driverOut.getFilePointer() < bytes) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return !closed || !consumed;
    }

    private void closed() {
        closed = true;
        try {
            driverIn.close();
        } catch (IOException e) {
        }
    }

    /** The app's descriptor: reads "in"; its dup() writes "out". */
    private class AppEnd extends ParcelFileDescriptor {
        AppEnd(ParcelFileDescriptor wrapped) {
            super(wrapped);
        }

        @Override
        public ParcelFileDescriptor dup() throws IOException {
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY);
        }

        @Override
        public void close() throws IOException {
            closed();
            super.close();
        }
    }
}
