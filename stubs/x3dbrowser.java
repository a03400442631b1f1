// Stand-in for the X3D browser applet that sits on the page beside examine or walk.
// It is no renderer: it holds its world, answers the x3d.Browser calls and draws its nodes as text.
import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Node;
import x3d.PickInfo;

public class x3dbrowser extends Applet implements Browser {

    private final Node[] world;

    /** the browser's own properties: its name, the bound viewpoint and navigation info */
    private final Map<String, Object> properties = new HashMap<>();

    final List<EventObserver> awtObservers = new CopyOnWriteArrayList<>();
    final List<EventObserver> browserObservers = new CopyOnWriteArrayList<>();

    public x3dbrowser(Node... world) {
        this.world = world;
        properties.put("name", "x3d browser stand-in");
        for (Node node : world) {
            if (node.getType().equals("Viewpoint"))
                properties.putIfAbsent("viewpoint", node);
            if (node.getType().equals("NavigationInfo"))
                properties.putIfAbsent("navigationInfo", node);
        }
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Node getNode(String name) {
        for (Node node : world) {
            if (node.getName().equals(name))
                return node;
        }
        throw new IllegalArgumentException("no node named " + name);
    }

    public Node[] getWorld() {
        return world;
    }

    /** a world of nodes without shapes has no geometry to hit */
    public PickInfo pick(int mode, float[] from, float[] direction) {
        return null;
    }

    public void beginUpdate() {
    }

    public void endUpdate() {
        repaint();
    }

    public void addAWTObserver(EventObserver observer) {
        awtObservers.add(observer);
    }

    public void removeAWTObserver(EventObserver observer) {
        awtObservers.remove(observer);
    }

    public void addBrowserObserver(EventObserver observer) {
        browserObservers.add(observer);
    }

    public void removeBrowserObserver(EventObserver observer) {
        browserObservers.remove(observer);
    }

    /** the AWT events of the browser's area go to its AWT observers */
    public boolean handleEvent(Event event) {
        for (EventObserver observer : awtObservers)
            observer.onEvent(event);
        return super.handleEvent(event);
    }

    /** draws a frame, then tells the browser observers (event 7) */
    public void paint(Graphics g) {
        for (int i = 0; i < world.length; i++)
            g.drawString(world[i].toString(), 10, 20 * (i + 1));
        for (EventObserver observer : browserObservers)
            observer.onEvent(7, null, null);
    }

    /** the world goes away (event 5) */
    public void destroy() {
        for (EventObserver observer : browserObservers)
            observer.onEvent(5, null, null);
        super.destroy();
    }
}
