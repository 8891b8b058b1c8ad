/*
 * Encodes and decodes the printer's framed protocol and runs a whole print over any Link. A frame
 * is 0x55 0x55, command, payload length, payload, an XOR check byte, then 0xaa 0xaa. print checks
 * size and model, packs the image into 1-bit rows, sends setup requests, streams rows with repeat
 * counts, then polls status for up to 25 seconds.
 */
package pl.eltetor.servicekomp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class B3Packet {
    interface Link {
        void send(byte[] frame) throws Exception;
        byte[] receive(int command) throws Exception;
    }

    static final class Stream {
        private byte[] rest = new byte[0];

        synchronized List<byte[]> feed(byte[] chunk) {
            List<byte[]> frames = new ArrayList<>();
            // Leftover bytes from the previous call are prepended so that frames split across
            // chunks are rebuilt.
            byte[] data = Arrays.copyOf(rest, rest.length + chunk.length);
            System.arraycopy(chunk, 0, data, rest.length, chunk.length);
            int position = 0;
            while (position + 6 < data.length) {
                if ((data[position] & 255) != 85 || (data[position + 1] & 255) != 85) {
                    position++;
                    continue;
                }
                int frameEnd = position + 7 + (data[position + 3] & 255);
                // An incomplete frame stops the scan and stays in rest until a later chunk
                // completes it.
                if (frameEnd > data.length) break;

                // The checksum covers command, length and payload; the footer is 0xaa 0xaa.
                int checksum = 0;
                for (int i = position + 2; i < frameEnd - 2; i++) checksum ^= data[i] & 255;
                // On a bad check or footer the scan moves one byte on to resync, instead of
                // dropping the remaining bytes.
                if (checksum != 0 || (data[frameEnd - 2] & 255) != 170
                        || (data[frameEnd - 1] & 255) != 170) {
                    position++;
                    continue;
                }
                frames.add(Arrays.copyOfRange(data, position + 2, frameEnd - 3));
                position = frameEnd;
            }
            rest = Arrays.copyOfRange(data, position, data.length);
            return frames;
        }
    }

    static byte[] frame(int command, int... payload) {
        // Command 0xc1 frames get one extra leading byte, 3, before the header.
        int prefixBytes = command == 0xc1 ? 1 : 0;
        byte[] frame = new byte[prefixBytes + payload.length + 7];
        int pointer = 0;
        if (prefixBytes == 1) frame[pointer++] = 3;
        frame[pointer++] = 85;
        frame[pointer++] = 85;
        // Example: frame(0x21, 3) gives 55 55 21 01 03 23 aa aa in hex, because the check is 0x21
        // ^ 0x01 ^ 0x03 = 0x23.
        int check = command ^ payload.length;
        frame[pointer++] = (byte) command;
        frame[pointer++] = (byte) payload.length;
        for (int value : payload) {
            frame[pointer++] = (byte) value;
            check ^= value;
        }
        frame[pointer++] = (byte) check;
        frame[pointer++] = (byte) 170;
        frame[pointer++] = (byte) 170;
        return frame;
    }

    static byte[] ask(Link device, int send, int receive, int... payload)
            throws Exception {
        device.send(frame(send, payload));
        byte[] reply = device.receive(receive);
        // An empty reply or a single zero byte counts as a failure.
        if (reply.length == 0 || reply.length == 1 && reply[0] == 0) {
            throw new IOException();
        }
        return reply;
    }

    static byte[] row(int position, int repeats, byte[] bits, boolean b1) {
        int[] fields = new int[bits.length + 6];
        fields[0] = position >> 8;
        fields[1] = position & 255;
        fields[5] = repeats;
        for (int i = 0; i < bits.length; i++) {
            fields[i + 6] = bits[i] & 255;
            // Dots are counted per 24-byte segment, so rows of up to 72 bytes (576 dots) fill
            // counts 2 to 4.
            fields[i / 24 + 2] += Integer.bitCount(bits[i] & 255);
        }
        if (fields[2] + fields[3] + fields[4] == 0) {
            // A blank row is sent in the short 0x84 form, carrying only position and repeats.
            return frame(0x84, fields[0], fields[1], repeats);
        }
        if (b1) {
            // Total dot count goes into bytes 3 and 4 instead of per-segment counts.
            int dots = fields[2] + fields[3] + fields[4];
            fields[2] = 0;
            fields[3] = dots & 255;
            // Example: 300 dots give the count bytes 0, 44, 1.
            fields[4] = dots >> 8;
        }
        return frame(0x85, fields);
    }

    static void print(Link device, int width, int height, int[] argb) throws Exception {
        print(device, width, height, argb, "b3s", 3);
    }

    static boolean matches(String name, String printer) {
        if (name == null) return false;
        name = name.toUpperCase(Locale.ROOT).replace("NIIMBOT", "")
                .trim();
        // Accepts "B1" alone or followed by -, _ or space, but not "B1 PRO"; so "B1-1234" detects
        // as b1.
        boolean b1 = name.matches("^B1($|[-_ ](?!PRO).*)");
        String detected = b1 ? "b1" : "b3s";
        return (b1 || name.startsWith("B3S"))
                && ("auto".equals(printer) || detected.equals(printer));
    }

    static void print(Link device, int width, int height, int[] argb,
                      String printer, int tone) throws Exception {
        if (tone < 1 || tone > 5) throw new IOException("model");
        if (width < 240 || width > 600 || width % 8 != 0
                || height < 160 || height > 640
                || argb.length != width * height)
            throw new IOException();

        ask(device, 0xc1, 0xc2, 1);
        byte[] serial = ask(device, 0x40, 0x48, 8);
        // The 0x40 reply decides the model: {16, 0} is b1 and {1, 16} is b3s. Anything else, a b1
        // image wider than 400 dots, or a mismatch with the requested printer fails with "model".
        boolean b1 = Arrays.equals(serial, new byte[]{16, 0});
        if (!b1 && !Arrays.equals(serial, new byte[]{1, 16})
                || b1 && width > 400
                || !"auto".equals(printer) && !(b1 ? "b1" : "b3s").equals(printer)) {
            throw new IOException("model");
        }
        int printable = Math.min(width, b1 ? 384 : 576);
        byte[][] bitmap = new byte[height][printable / 8];
        // Wider images are cropped evenly on both sides: width 600 on b3s keeps 576 dots starting
        // at column 12.
        int left = (width - printable) / 2;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < printable; column++) {
                // Only the low byte, the blue channel, is tested. A value below 128 sets the dot,
                // most significant bit first.
                if ((argb[row * width + left + column] & 255) < 128) {
                    bitmap[row][column / 8] |= 128 >> column % 8;
                }
            }
        }

        ask(device, 0x21, 0x31, tone);
        ask(device, 0x23, 0x33, 1);
        ask(device, 0x01, 0x02, 0, 1, 0, 0, 0, 0, 0);
        ask(device, 0x03, 0x04, 1);
        ask(device, 0x13, 0x14, height >> 8, height & 255,
                printable >> 8, printable & 255, 0, 1);
        for (int row = 0; row < height;) {
            int repeats = 1;
            // Identical consecutive rows are merged, at most 200 per frame on b1 and 255
            // otherwise.
            while (row + repeats < height && repeats < (b1 ? 200 : 255)
                    && Arrays.equals(bitmap[row], bitmap[row + repeats])) {
                repeats++;
            }
            device.send(row(row, repeats, bitmap[row], b1));
            row += repeats;
        }
        ask(device, 0xe3, 0xe4, 1);

        long deadline = System.nanoTime() + 25_000_000_000L;
        while (System.nanoTime() < deadline) {
            Thread.sleep(300);
            byte[] status = ask(device, 0xa3, 0xb3, 1);
            // Status is polled every 300 ms. A reply under 4 bytes, or a 10-byte reply with a
            // nonzero byte 6, aborts the print.
            if (status.length < 4
                    || status.length == 10 && status[6] != 0) {
                throw new IOException();
            }
            // Status bytes 0 and 1 equal to 0 and 1 end the job: 0xf3 is sent and the print
            // returns normally.
            if (status[0] == 0 && status[1] == 1) {
                ask(device, 0xf3, 0xf4, 1);
                return;
            }
        }
        throw new IOException();
    }

}
