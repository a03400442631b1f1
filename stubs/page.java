// Stand-in for the web page and its applet container: it holds the X3D browser stand-in
// and the applet named by the first argument; the others, name=value, are the applet's parameters.
// Start: java -cp target/classes page walk
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import x3d.Field;
import x3d.Node;

public class page implements AppletStub, AppletContext {

    final x3dbrowser browser = new x3dbrowser(
        new Node("view", "Viewpoint", Map.of(
            "position", new Field(0, 1.6f, 10), "orientation", new Field(0, 1, 0, 0))),
        new Node("navigation", "NavigationInfo", Map.of(
            "avatarSize", new Field(0.25f, 1.6f, 0.75f), "speed", new Field(1))),
        new Node("object", "Transform", Map.of(
            "translation", new Field(0, 0, 0), "rotation", new Field(0, 1, 0, 0))));
    final Applet applet;
    private final List<Applet> applets;
    private final Map<String, String> parameters = new HashMap<>();
    private final Frame frame = new Frame();

    page(String[] args) throws ReflectiveOperationException {
        applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applets = List.of(browser, applet);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            parameters.put(pair[0], pair[1]);
        }
        frame.setTitle(args[0]);
        frame.add(browser, BorderLayout.CENTER);
        frame.add(applet, BorderLayout.SOUTH);
        frame.setSize(640, 200);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        frame.setVisible(true);
        for (Applet a : applets) {
            a.setStub(this);
            a.init();
        }
        for (Applet a : applets)
            a.start();
        browser.requestFocus();
    }

    /** the window closes: stop() then destroy() on both applets */
    void close() {
        for (Applet a : applets)
            a.stop();
        for (Applet a : applets)
            a.destroy();
        frame.dispose();
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        new page(args);
    }

    /**
     * This is always true here, even before start() and after stop(). A real applet stub reports
     * an applet as active only between those calls.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Null in this stub, whereas a real applet container returns the URL of the document that
     * holds the applet.
     */
    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    /**
     * Null for every name in this stub, whereas a real applet context returns the applet on the
     * page that has that name.
     */
    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(applets);
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
