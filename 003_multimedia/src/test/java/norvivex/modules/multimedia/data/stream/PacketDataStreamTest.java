/*
 * Checks that writeLong and readLong round-trip each value in exactly the expected number of
 * bytes.
 */
package norvivex.modules.multimedia.data.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PacketDataStreamTest {

    /**
     * Lengths step up at 2^7, 2^14, 2^21 and 2^28, and from 2^32 on a value takes 9 bytes; -1 to
     * -4 fit in one byte, and other negatives take one byte more than their bitwise inverse,
     * capped at 9 (-5 takes 2, -4294967296 takes 6).
     */
    @ParameterizedTest
    @CsvSource({
            "0, 1", "127, 1",
            "128, 2", "16383, 2",
            "16384, 3", "2097151, 3",
            "2097152, 4", "268435455, 4",
            "268435456, 5", "4294967295, 5",
            "4294967296, 9", "9223372036854775807, 9",
            "-1, 1", "-4, 1",
            "-5, 2", "-4294967296, 6",
            "-4294967297, 9", "-9223372036854775808, 9"})
    void varintRoundTripsInItsLength(long value, int length) {
        PacketDataStream out = new PacketDataStream(new byte[16]);
        out.writeLong(value);
        // The marker byte after the value shows that the write ended where the count says and that
        // readLong stops there.
        out.append(0x5A);
        assertEquals(length + 1, out.size());

        out.rewind();
        assertEquals(value, out.readLong());
        assertEquals(0x5A, out.next());
    }
}
