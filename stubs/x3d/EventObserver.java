// Stand-in for the X3D browser's Java API, written from what examine and walk call.
package x3d;

import java.awt.Event;

/** Told of the events of an X3D browser: AWT events of its 3D area, and browser events. */
public interface EventObserver {

    /** An AWT event of the browser's 3D area. */
    boolean onEvent(Event event);

    /** A browser event: 7 after each frame drawn, 5 when the world goes away. */
    boolean onEvent(int id, Object first, Object second);
}
