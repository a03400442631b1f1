// Stand-in for the X3D browser's Java API, written from what examine and walk call.
package x3d;

/** The X3D browser applet, as the applets on its page reach it. */
public interface Browser {

    /** One of the browser's own properties, or null for a name it doesn't hold. */
    Object getProperty(String name);

    /** The node of that name; IllegalArgumentException where no node has it. */
    Node getNode(String name) throws IllegalArgumentException;

    /** The nodes of the world. */
    Node[] getWorld();

    /** What a ray from a point along a direction hits first, or null. */
    PickInfo pick(int mode, float[] from, float[] direction);

    void beginUpdate();

    /** Ends a group of changes: the world is drawn anew. */
    void endUpdate();

    void addAWTObserver(EventObserver observer);

    void removeAWTObserver(EventObserver observer);

    void addBrowserObserver(EventObserver observer);

    void removeBrowserObserver(EventObserver observer);
}
