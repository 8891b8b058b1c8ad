/*
 * Tests B3Packet on the host JVM: the bytes of a frame, rebuilding frames from split and damaged
 * input, row encoding, printer-name matching, and a print that stops when an in-memory Link
 * reports another model.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class B3PacketTest {
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void framesCarryLengthChecksumAndFooter() {
        // The byte before the 0xaa pair is command ^ length ^ data, so 0x21 ^ 1 ^ 3 = 0x23 and
        // 0xc1 ^ 1 ^ 1 = 0xc1; command 0xc1 also gets a leading 3 before the 0x55 pair.
        assertArrayEquals(bytes(0x55, 0x55, 0x21, 1, 3, 0x23, 0xaa, 0xaa), B3Packet.frame(0x21, 3));
        assertArrayEquals(bytes(3, 0x55, 0x55, 0xc1, 1, 1, 0xc1, 0xaa, 0xaa), B3Packet.frame(0xc1, 1));
    }

    @Test
    public void streamRebuildsSplitFramesAndSkipsDamagedOnes() {
        B3Packet.Stream stream = new B3Packet.Stream();
        byte[] good = B3Packet.frame(0x48, 1, 16), bad = B3Packet.frame(0x31, 1);
        // Index 5 is this frame's checksum, so the flip leaves a frame of the right shape that the
        // stream must drop.
        bad[5] ^= 1;
        byte[] all = new byte[bad.length + good.length];
        System.arraycopy(bad, 0, all, 0, bad.length);
        System.arraycopy(good, 0, all, bad.length, good.length);
        // These 12 bytes hold the whole 8-byte damaged frame and 4 of the 9 good bytes, so no
        // frame is complete yet and the stream must keep the tail for the next feed.
        assertTrue(stream.feed(java.util.Arrays.copyOf(all, 12)).isEmpty());
        List<byte[]> frames = stream.feed(java.util.Arrays.copyOfRange(all, 12, all.length));
        assertEquals(1, frames.size());
        // A rebuilt frame comes back as command, length and data, without the 0x55 pair, checksum
        // or trailer.
        assertArrayEquals(bytes(0x48, 2, 1, 16), frames.get(0));
    }

    @Test
    public void rowsUseTheShortFormWhenBlankAndCountDots() {
        // A blank 72-byte row takes the short form: 258 splits into the bytes 1, 2, followed by
        // the second argument, 5.
        assertArrayEquals(B3Packet.frame(0x84, 1, 2, 5), B3Packet.row(258, 5, new byte[72], false));
        byte[] bits = new byte[72];
        bits[0] = (byte) 0xff; bits[30] = 0x0f;
        byte[] segments = B3Packet.row(1, 1, bits, false);
        // The 8 dots in byte 0 and the 4 in byte 30 are counted apart as 8, 4, while the true flag
        // gives one count of 12.
        assertArrayEquals(bytes(0, 1, 8, 4, 0, 1), java.util.Arrays.copyOfRange(segments, 4, 10));
        byte[] total = B3Packet.row(1, 1, bits, true);
        assertArrayEquals(bytes(0, 1, 0, 12, 0, 1), java.util.Arrays.copyOfRange(total, 4, 10));
    }

    @Test
    public void printerNamesMatchTheirModel() {
        assertTrue(B3Packet.matches("NIIMBOT B1-1234", "b1"));
        assertFalse(B3Packet.matches("B1 PRO", "auto"));
        assertTrue(B3Packet.matches("b3s_p-77", "b3s"));
        assertFalse(B3Packet.matches("B3S_P-77", "b1"));
        assertFalse(B3Packet.matches(null, "auto"));
    }

    @Test
    public void aPrinterOfAnotherModelStopsThePrint() throws Exception {
        B3Packet.Link b1 = new B3Packet.Link() {
            int asked;
            // Frames that start with 3 carry the command one byte later, so the Link keeps the
            // last command it was sent and answers 16, 0 only to 0x40.
            @Override public void send(byte[] frame) { asked = frame[frame[0] == 3 ? 3 : 2] & 255; }
            @Override public byte[] receive(int command) { return asked == 0x40 ? bytes(16, 0) : bytes(1); }
        };
        try {
            B3Packet.print(b1, 400, 240, new int[400 * 240], "b3s", 3);
            fail();
        } catch (IOException e) {
            assertEquals("model", e.getMessage());
        }
        try {
            // With auto and a 404-wide image the print still fails, but the IOException carries no
            // "model" message.
            B3Packet.print(b1, 404, 240, new int[404 * 240], "auto", 3);
            fail();
        } catch (IOException e) {
            assertEquals(null, e.getMessage());
        }
    }
}
