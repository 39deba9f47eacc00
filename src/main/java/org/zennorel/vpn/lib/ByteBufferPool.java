package org.zennorel.vpn.lib;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Shares 16384-byte direct buffers and keeps at most 20 idle. Extra released buffers are dropped.
 */
class ByteBufferPool {

    private static final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>();

    public static ByteBuffer acquireBuffer() {
        ByteBuffer buffer;
        synchronized (pool) {
            buffer = pool.pollFirst();
        }
        // Allocation happens outside the lock. A reused buffer is cleared: it may come back
        // mid-flip from a connection that ended abnormally.
        if (buffer == null) { // Need to allocate a new buffer
            buffer = ByteBuffer.allocateDirect(16384);
        } else {
            buffer.clear();
        }
        return buffer;
    }

    public static void releaseBuffer(ByteBuffer buffer) {
        synchronized (pool) {
            if(buffer != null) {
                if (pool.size() < 20) {
                    pool.addLast(buffer);
                }
            }
        }
    }
}
