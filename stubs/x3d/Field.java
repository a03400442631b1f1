// Stand-in for the X3D browser's Java API, written from what examine and walk call.
package x3d;

import java.util.Arrays;

/** A field of a node, holding float values. */
public class Field {

    private final float[] values;

    public Field(float... values) {
        this.values = values.clone();
    }

    /** Copies count values from offset; a count of -1 takes all to the end. */
    public float[] getValueFloatArray(int offset, int count) {
        return Arrays.copyOfRange(values, offset, count == -1 ? values.length : offset + count);
    }

    /** Writes count values of v from offset; a count of -1 writes all of v. */
    public void setValueFloatArray(int offset, int count, float[] v) {
        System.arraycopy(v, 0, values, offset, count == -1 ? v.length : count);
    }

    public float getValueFloat() {
        return values[0];
    }

    public String toString() {
        return Arrays.toString(values);
    }
}
