package norvivex.modules.multimedia.data.stream;

/**
 * Reads and writes the fields of a voice datagram over a byte array: single bytes, byte blocks
 * and variable-length integers. A varint's first byte tells its length: 0xxxxxxx (7 bits),
 * 10xxxxxx + 1 byte, 110xxxxx + 2 bytes, 1110xxxx + 3 bytes, 111100__ + 4 bytes,
 * 111101__ + 8 bytes, 111110__ + varint (bitwise negated) and 111111xx (~xx, -1 to -4).
 * Reading past the end gives 0 and writing past it is dropped, so a short packet never throws.
 */
public class PacketDataStream {

    private final byte[] data;
    private int offset;

    public PacketDataStream(byte[] data) {
        this.data = data;
    }

    /**
     * Bytes read or written so far.
     */
    public int size() {
        return offset;
    }

    public int left() {
        return data.length - offset;
    }

    public void rewind() {
        offset = 0;
    }

    public void skip(int len) {
        offset = Math.min(data.length, offset + len);
    }

    /**
     * The next byte, unsigned.
     */
    public int next() {
        return offset < data.length ? data[offset++] & 0xFF : 0;
    }

    public void append(int b) {
        if (offset < data.length) {
            data[offset++] = (byte) b;
        }
    }

    public void append(byte[] src, int len) {
        int n = Math.min(len, left());
        System.arraycopy(src, 0, data, offset, n);
        offset += n;
    }

    public void dataBlock(byte[] dst, int len) {
        int n = Math.min(len, left());
        System.arraycopy(data, offset, dst, 0, n);
        offset += n;
    }

    public long readLong() {
        int v = next();
        if ((v & 0x80) == 0x00) {
            return v;
        } else if ((v & 0xC0) == 0x80) {
            return (v & 0x3F) << 8 | next();
        } else if ((v & 0xE0) == 0xC0) {
            return (v & 0x1F) << 16 | read(2);
        } else if ((v & 0xF0) == 0xE0) {
            return (v & 0x0F) << 24 | read(3);
        }
        switch (v & 0xFC) {
            case 0xF0:
                return read(4);
            case 0xF4:
                return read(8);
            case 0xF8:
                return ~readLong();
            default:
                return ~(long) (v & 0x03);
        }
    }

    public void writeLong(long value) {
        long i = value;
        if (i < 0 && ~i < 0x100000000L) {
            i = ~i;
            if (i <= 0x3) {
                append(0xFC | (int) i);
                return;
            }
            append(0xF8);
        }
        if (i < 0) {
            append(0xF4);
            write(i, 8);
        } else if (i < 0x80) {
            write(i, 1);
        } else if (i < 0x4000) {
            write(i | 0x8000, 2);
        } else if (i < 0x200000) {
            write(i | 0xC00000, 3);
        } else if (i < 0x10000000) {
            write(i | 0xE0000000L, 4);
        } else if (i < 0x100000000L) {
            append(0xF0);
            write(i, 4);
        } else {
            append(0xF4);
            write(i, 8);
        }
    }

    private long read(int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v = v << 8 | next();
        }
        return v;
    }

    private void write(long v, int bytes) {
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
            append((int) (v >>> shift));
        }
    }
}
