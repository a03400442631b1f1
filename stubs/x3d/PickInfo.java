// Stand-in for the X3D browser's Java API, written from what walk calls.
package x3d;

/** The result of Browser.pick. */
public class PickInfo {

    /** The hit point in world coordinates. */
    public float[] hitGlobal;
}
