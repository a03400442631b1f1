/*
 * Starts the page with walk or examine beside an x3dbrowser on a frame and checks which of the
 * browser's two observer lists hold the applet. The other tests build an applet alone, put a
 * browser into its private field by reflection, and drive its private methods and onEvent
 * directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.util.Map;

import org.junit.Test;

import x3d.Field;
import x3d.Node;

/** examine and walk started on the page beside the stand-in browser (needs a display: xvfb-run) */
public class pageTest {

    @Test
    public void walkObservesTheBrowserUntilDestroyed() throws Exception {
        page page = new page(new String[] {"walk"});
        // Waits up to 100 times 50 ms, about 5 s, and stops early once the applet is among the
        // browser observers, because the asserts below need it there.
        for (int i = 0; i < 100 && !page.browser.browserObservers.contains(page.applet); i++)
            Thread.sleep(50);
        assertTrue(page.browser.awtObservers.contains(page.applet));
        assertTrue(page.browser.browserObservers.contains(page.applet));
        // close() runs stop() and then destroy() on both applets, so the applet must have left
        // both lists by the time it returns.
        page.close();
        assertFalse(page.browser.awtObservers.contains(page.applet));
        assertFalse(page.browser.browserObservers.contains(page.applet));
    }

    @Test
    public void examineFindingNoNodeEndsItsPollingWithoutObserving() throws Exception {
        page page = new page(new String[] {"examine"});
        // Reads examine's private thread field. join(5000) returns as soon as the thread ends, and
        // isAlive then tells whether it ended within the 5 s.
        java.lang.reflect.Field field = examine.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(page.applet);
        thread.join(5000);
        assertFalse(thread.isAlive());
        // Both lists are checked, so no observer of either kind may remain.
        assertTrue(page.browser.awtObservers.isEmpty());
        assertTrue(page.browser.browserObservers.isEmpty());
        page.close();
    }

    // Every name the applets ask for decodes to "" here: a browser that answers every property
    // with one node, and nodes whose one field is named "", take the applets past their lookups.
    private static x3dbrowser answeringEveryName(Node property, Node... world) {
        // Only getProperty is overridden. getNode and getWorld still search the given world, and
        // getNode throws for any name that is not in it.
        return new x3dbrowser(world) {
            public Object getProperty(String name) {
                return property;
            }
        };
    }

    /**
     * getDeclaredMethod finds private methods of the applet's own class but not inherited ones,
     * and only methods without arguments are called here.
     */
    private static Object call(Object applet, String method) throws Exception {
        java.lang.reflect.Method m = applet.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(applet);
    }

    private static void set(Object applet, String name, Object value) throws Exception {
        java.lang.reflect.Field field = applet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(applet, value);
    }

    @Test
    public void walkFacesForwardOnceItFindsTheViewpoint() throws Exception {
        walk walk = new walk();
        set(walk, "browser", answeringEveryName(new Node("view", "Viewpoint", Map.of("", new Field(0, 1, 0, 0)))));
        // The result must equal Boolean true. For a viewpoint field of (0, 1, 0, 0), the expected
        // frontDir is (0, 0, -1), compared with a delta of 0.
        assertEquals(true, call(walk, "lookupNodes"));
        java.lang.reflect.Field frontDir = walk.class.getDeclaredField("frontDir");
        frontDir.setAccessible(true);
        assertArrayEquals(new float[] {0, 0, -1}, (float[]) frontDir.get(walk), 0);
    }

    @Test
    public void examineMovesTheViewFurtherWithEachCtrlDrag() throws Exception {
        Node view = new Node("view", "Viewpoint", Map.of("", new Field(0, 0, 2.5f, 0)));
        examine examine = new examine();
        set(examine, "browser", answeringEveryName(view, new Node("", "Transform", Map.of("", new Field(0, 0, 0, 0)))));
        set(examine, "ready", call(examine, "findNodes"));
        // A press at y 0 is followed by drags to y 1 and y 2 with CTRL held. The z value asserted
        // goes from 2.5 to 5.0 to 7.5, which is 2.5 more for each drag.
        examine.onEvent(new Event(null, 0, Event.MOUSE_DOWN, 0, 0, 0, Event.CTRL_MASK));
        examine.onEvent(new Event(null, 0, Event.MOUSE_DRAG, 0, 1, 0, Event.CTRL_MASK));
        // Field.toString prints the whole array, so all four values are compared as text.
        assertEquals("[0.0, 0.0, 5.0, 0.0]", view.getField("").toString());
        examine.onEvent(new Event(null, 0, Event.MOUSE_DRAG, 0, 2, 0, Event.CTRL_MASK));
        assertEquals("[0.0, 0.0, 7.5, 0.0]", view.getField("").toString());
    }
}
