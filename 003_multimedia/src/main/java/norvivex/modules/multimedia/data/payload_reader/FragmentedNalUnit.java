/*
 * Gathers the FU-A fragment bytes of one NAL unit into an array that grows as needed, plus a
 * sequence number that the caller sets.
 */
package norvivex.modules.multimedia.data.payload_reader;

import java.util.Arrays;

/**
 * Collects the fragments (FU-A) of one NAL unit; nalData holds nalLength bytes of it.
 */
public class FragmentedNalUnit {

    public byte[] nalData = new byte[1024];
    public int nalLength;
    private int sequence = -1;

    /**
     * Keeps the grown array, so the next unit reuses its capacity.
     */
    public void reset() {
        nalLength = 0;
        sequence = -1;
    }

    public void sequence(int sequence) {
        this.sequence = sequence;
    }

    public int sequence() {
        return sequence;
    }

    public void appendFragmentUnit(byte[] fragment, int offset, int length) {
        // Grows to double or to just what is needed, whichever is larger: 1000 held plus 100 gives
        // 2048, and 2000 held plus 5000 gives 7000.
        if (nalLength + length > nalData.length) {
            nalData = Arrays.copyOf(nalData, Math.max(nalData.length * 2, nalLength + length));
        }
        System.arraycopy(fragment, offset, nalData, nalLength, length);
        nalLength += length;
    }
}
