/*
 * Checks that ByteBufferPool resets buffers it gets back. Twenty buffers are released after a
 * flip, at position 0 and limit 700. Twenty buffers acquired afterwards must each have position 0
 * and the full limit of 16384.
 */
package org.zennorel.vpn.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ByteBufferPoolTest {

    /** TcpConnection counts unACKed bytes from position 0: a reused buffer must come back empty. */
    @Test
    public void aBufferLeftMidFlipComesBackCleared() {
        for (int i = 0; i < 20; i++) {
            ByteBuffer dirty = ByteBuffer.allocateDirect(16384);
            // After put and flip, the position is 0 and the limit is 700. The limit check below is
            // what shows a reset happened.
            dirty.put(new byte[700]).flip();
            ByteBufferPool.releaseBuffer(dirty);
        }
        for (int i = 0; i < 20; i++) {
            ByteBuffer reused = ByteBufferPool.acquireBuffer();
            assertEquals(0, reused.position());
            assertEquals(16384, reused.limit());
        }
    }
}
