/*
 * An applet that steers the current viewpoint of a 3D scene with the arrow keys and mouse drags,
 * stopping at obstacles and following the ground. A background thread polls about every 50 ms: it
 * first finds a Browser among the page's applets and registers as its observer, then reads the
 * viewpoint's position and orientation and the navigation node's avatar size and speed. After that
 * it calls updatePosition while a key or button is held. The event handlers only set moveSpeed and
 * turnSpeed. updatePosition applies them between beginUpdate and endUpdate: it rotates the
 * orientation, casts pick rays for walls and floor, and writes both fields back.
 */
import java.applet.Applet;
import java.awt.Event;
import java.util.Enumeration;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;
import x3d.PickInfo;

public class walk extends Applet
      implements Runnable, EventObserver {

    private Thread thread;
    /**
     * Direction codes accepted by moveTo; any other value stops all motion.
     */
    private static final int FORWARD = 1;
    private static final int TURN_LEFT = 3;
    private static final int BACKWARD = 2;
    private static final int TURN_RIGHT = 4;
    /**
     * World-space directions made by rotating backVec and frontVec through matrix; they are
     * recomputed whenever the orientation changes.
     */
    private float[] backDir;
    private float[] hitPoint;
    /**
     * Largest vertical gap to the surface below at which the eye snaps to it; becomes 10 times
     * avatarSize[1] once nodes are found, so 16 with the default sizes.
     */
    private float stepHeight;
    /**
     * Index 0 feeds the collision distance, index 1 is eye height above the ground, and index 2 is
     * how far above the feet the lower obstacle ray starts.
     */
    private float[] avatarSize;
    private float[] frontDir;
    /**
     * Per-tick distance for a plain move; shift doubles it for keys.
     */
    private float baseSpeed;
    private float[] backVec;
    /**
     * Added to twice avatarSize[0] to give the collision distance; 0.5 unless an applet parameter
     * overrides it.
     */
    private float clearance;
    /**
     * Gates the periodic updatePosition calls in run.
     */
    private boolean moving;
    /**
     * Signed: negative means backward and also makes pickObstacle cast along backDir.
     */
    private float moveSpeed;
    private Node viewpoint;
    private Node navInfo;
    private static final String VIEWPOINT_KEY = "";
    private PickInfo pickInfo;
    private float[] position;
    private static final String POSITION_KEY = "";
    private float[] scratch;
    private int lastX;
    private int lastY;
    private float[] downVec;
    private Browser browser;
    private static final String NAVINFO_KEY = "";
    private Field positionField;
    private boolean enabled;
    private float[] frontVec;
    /**
     * Holds a 3x3 rotation in entries 0 to 8; entries 9 to 11 are the translation read by
     * transformPoint and stay zero because nothing writes them.
     */
    private float[] matrix;
    private float[] orientation;
    private Field orientationField;
    /**
     * Radians added to the orientation angle on each update; positive turns left.
     */
    private float turnSpeed;
    private boolean ready;

    /**
     * The angle is negated because transformPoint multiplies a row vector by m, which applies the
     * transpose, so the net effect is a rotation by +angle. Example: axis (0,1,0) and angle π/2
     * give m[2] = -1 and m[6] = 1, which turns frontVec (0,0,-1) into (-1,0,0). An axis shorter
     * than 1e-8 yields the identity whatever the angle.
     */
    private final void axisAngleToMatrix(float x, float y, float
                                         z, float angle, float[] m) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length < 1e-08) {
            m[0] = 1.0F;
            m[1] = 0.0F;
            m[2] = 0.0F;
            m[3] = 0.0F;
            m[4] = 1.0F;
            m[5] = 0.0F;
            m[6] = 0.0F;
            m[7] = 0.0F;
            m[8] = 1.0F;
        } else {
            float oolength = 1.0F / length;
            x *= oolength;
            y *= oolength;
            z *= oolength;
            float s = (float) Math.sin(-angle);
            float c = (float) Math.cos(-angle);
            float omc = 1.0F - c;
            float xz = x * z;
            float xy = x * y;
            float yz = y * z;
            m[0] = omc * x * x + c;
            m[1] = omc * xy - s * z;
            m[2] = omc * xz + s * y;
            m[3] = omc * xy + s * z;
            m[4] = omc * y * y + c;
            m[5] = omc * yz - s * x;
            m[6] = omc * xz - s * y;
            m[7] = omc * yz + s * x;
            m[8] = omc * z * z + c;
        }
    }

    /**
     * Casts two rays along the travel direction, one from the eye and one lowered by avatarSize[1]
     * - avatarSize[2]. It reports a block when either hit is nearer than 2*avatarSize[0] +
     * clearance, which is 1.0 with the defaults. When disabled it never blocks.
     */
    private boolean pickObstacle() {
        float[] stepPoint = new float[3];
        float collisionDistance = avatarSize[0] * 2.0F + clearance;
        if (!enabled) {
            return false;
        }
        if (moveSpeed < 0.0F) {
            pickInfo = browser.pick(
                             1, position, backDir);
        } else {
            pickInfo = browser.pick(
                             1, position, frontDir);
        }
        if (pickInfo != null) {
            // Overwrites the shared pickInfo and hitPoint fields, so only the latest ray's result
            // survives.
            hitPoint = pickInfo.hitGlobal;
            if (distance(position, hitPoint) < collisionDistance) {
                return true;
            }
        }
        for (int i = 0; i < 3; i++) {
            stepPoint[i] = position[i];
        }
        // With the default sizes the lower ray starts 1.6 - 0.75 = 0.85 below the eye.
        stepPoint[1] = stepPoint[1] - avatarSize[1] + avatarSize[2];
        if (moveSpeed < 0.0F) {
            pickInfo = browser.pick(
                             1, stepPoint, backDir);
        } else {
            pickInfo = browser.pick(
                             1, stepPoint, frontDir);
        }
        if (pickInfo != null) {
            hitPoint = pickInfo.hitGlobal;
            if (distance(stepPoint, hitPoint) < collisionDistance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure while fetching the viewpoint or its fields sleeps 500 ms and returns false, so
     * run retries on its next pass. On success it caches the orientation, derives both directions,
     * and reads the position, avatar size and speed.
     */
    private boolean lookupNodes() {
        try {
            viewpoint = (Node) browser.getProperty(decode(VIEWPOINT_KEY));
            positionField = viewpoint.getField(decode(POSITION_KEY));
            orientationField = viewpoint.getField(decode(""));
        }
        catch (Exception exception) {
            System.out.println(decode(""));
            try {
                Thread.sleep(500L);
            }
            catch (Exception exception2) {
            }
            return false;
        }
        System.out.println(decode(""));
        orientation = orientationField.getValueFloatArray(0, -1);
        axisAngleToMatrix(orientation[0], orientation[1], orientation[2], orientation[3], matrix);
        backDir = transformPoint(backVec, matrix);
        frontDir = transformPoint(frontVec, matrix);
        position = positionField.getValueFloatArray(0, -1);
        navInfo = (Node) browser.getProperty(decode(NAVINFO_KEY));
        avatarSize = navInfo.getField(decode("")).getValueFloatArray(0, -1);
        baseSpeed = navInfo.getField(decode("")).getValueFloat();
        stepHeight = 10.0F * avatarSize[1];
        return true;
    }

    /**
     * Takes the first applet on the page that casts to Browser; a failed cast on one element is
     * caught and the search moves to the next.
     */
    private boolean findBrowser() {
        System.out.println(decode(""));
        try {
            Enumeration enumeration = getAppletContext().getApplets();
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    try {
                        Browser browser = (Browser) enumeration.nextElement();
                        if (decode("")
                                != null) {
                            System.out.println(decode("")
                                               + (String) browser.getProperty(
                                                         decode("")));
                            this.browser = browser;
                            return true;
                        }
                    }
                    catch (Exception exception) {
                    }
                }
            }
        }
        catch (Exception exception1) {
            // Leaving browser null makes run search again on its next pass.
            browser = null;
        }
        return false;
    }

    /**
     * Unregisters the two observers that run added, but only if a browser was ever found.
     */
    public void destroy() {
        if (browser != null) {
            browser.removeAWTObserver(this);
            browser.removeBrowserObserver(this);
        }
        super.destroy();
    }

    /**
     * Euclidean distance between two 3-element points.
     */
    private float distance(float[] p, float[] q) {
        return (float) Math.
                sqrt((p[0] - q[0])
                     * (p[0] - q[0])
                     + (p[1] - q[1])
                     * (p[1] - q[1])
                     + (p[2] - q[2])
                     * (p[2] - q[2]));
    }

    /**
     * One parameter matching either of two values turns off obstacle checks. Another, if present,
     * is parsed as a float into clearance, and a non-numeric value throws NumberFormatException
     * out of init.
     */
    public void init() {
        String s = decode("");
        String value = getParameter(decode(""));
        if (value != null && (value.equals(decode("")) || value.equals(decode("")))) {
            enabled = false;
        }
        String s4 = decode("");
        if (getParameter(decode("")) != null) {
            clearance = new Float(getParameter(decode("")));
        }
    }

    /**
     * Synchronized because both the polling thread and moveTo call it. It re-reads both fields
     * each time, so outside changes to the viewpoint are picked up. It returns before beginUpdate
     * when nothing moves.
     */
    private synchronized void updatePosition() {
        orientation = orientationField.getValueFloatArray(0, -1);
        position = positionField.getValueFloatArray(0, -1);
        if (moveSpeed == 0.0F && turnSpeed == 0.0F) {
            return;
        }
        browser.beginUpdate();
        if (turnSpeed != 0.0F) {
            // Flip a downward rotation axis so the angle keeps increasing around +Y
            if (orientation[1] == -1F) {
                orientation[1] = 1.0F;
                // A rotation by θ about -Y equals one by 2π - θ about +Y, and 6.28 approximates
                // 2π.
                orientation[3] = 6.28F - orientation[3];
            }
            orientation[3] += turnSpeed;
            axisAngleToMatrix(orientation[0], orientation[1], orientation[2], orientation[3], matrix);
            backDir = transformPoint(backVec, matrix);
            frontDir = transformPoint(frontVec, matrix);
            orientationField.setValueFloatArray(0, -1, orientation);
        }
        // Moves only in x and z, against backDir. Example: facing -Z, backDir is (0,0,1), so
        // moveSpeed 0.5 lowers z by 0.5.
        if (moveSpeed != 0.0F && !pickObstacle()) {
            position[0] -= backDir[0] * moveSpeed;
            position[2] -= backDir[2] * moveSpeed;
            // Casts a downward ray from the new spot. If the surface is within stepHeight
            // vertically (the sqrt of a square is the absolute gap), the eye is set avatarSize[1]
            // above it. Otherwise the height is kept.
            pickInfo = browser.pick(
                             1, position, downVec);
            if (pickInfo != null
                    && (float) Math.sqrt((pickInfo.hitGlobal[1] - position[1]) * (pickInfo.hitGlobal[1] - position[1])) < stepHeight) {
                position[1] = pickInfo.hitGlobal[1] + avatarSize[1];
            }
        }
        positionField.setValueFloatArray(0, -1, position);
        browser.endUpdate();
    }

    /**
     * Sets the speeds for one of the four codes and applies one update at once. moving stays true,
     * so the run loop keeps applying it until a code outside 1 to 4 arrives.
     */
    public void moveTo(int direction) {
        moving = true;
        switch (direction) {
        case FORWARD: {
                moveSpeed = baseSpeed;
                turnSpeed = 0.0F;
            }
            break;
        case BACKWARD: {
                moveSpeed = -baseSpeed;
                turnSpeed = 0.0F;
            }
            break;
        case TURN_LEFT: {
                moveSpeed = 0.0F;
                turnSpeed = 0.07F;
            }
            break;
        case TURN_RIGHT: {
                moveSpeed = 0.0F;
                turnSpeed = -0.07F;
            }
            break;
        default: {
                moving = false;
                moveSpeed = 0.0F;
                turnSpeed = 0.0F;
            }
        }
        updatePosition();
    }

    /**
     * Browser observer callback; it returns false for every id.
     */
    public boolean onEvent(int id, Object first, Object second) {
        switch (id) {
        default:
            return false;
        }
    }

    /**
     * A key press sets only one speed and leaves the other as it was, so holding up and left
     * combines moving and turning. Any key release clears both speeds. The method always returns
     * false, so events are never consumed.
     */
    public boolean onEvent(Event evt) {
        switch (evt.id) {
        case Event.KEY_ACTION: {
                moving = true;
                switch (evt.key) {
                case Event.UP: {
                        if (evt.shiftDown()) {
                            moveSpeed = baseSpeed * 2.0F;
                            break;
                        }
                        moveSpeed = baseSpeed;
                        break;
                    }
                case Event.DOWN: {
                        if (evt.shiftDown()) {
                            moveSpeed = -2.0F * baseSpeed;
                            break;
                        }
                        moveSpeed = -baseSpeed;
                        break;
                    }
                case Event.LEFT: {
                        turnSpeed = 0.07F;
                        break;
                    }
                case Event.RIGHT: {
                        turnSpeed = -0.07F;
                        break;
                    }
                default: {
                        break;
                    }
                }
                break;
            }
        case Event.KEY_ACTION_RELEASE: {
                moving = false;
                moveSpeed = 0.0F;
                turnSpeed = 0.0F;
                break;
            }
        case Event.MOUSE_DOWN: {
                // Re-fetches the viewpoint fields so dragging follows the currently bound
                // viewpoint; on failure it prints the error and keeps the old fields.
                try
                {
                    viewpoint = (Node) browser.
                                       getProperty(decode(VIEWPOINT_KEY));
                    positionField = viewpoint.
                                            getField(decode(""));
                    orientationField = viewpoint.
                                               getField(decode(""));
                } catch (Exception exception) {
                    System.out.println(exception);
                }
                moving = true;
                lastX = evt.x;
                lastY = evt.y;
                break;
            }
        case Event.MOUSE_UP: {
                moving = false;
                moveSpeed = 0.0F;
                turnSpeed = 0.0F;
                break;
            }
        case Event.MOUSE_DRAG: {
                // Speeds scale with the offset from the press point, not from the previous drag
                // event. Shift makes moves 2x and turns 5x faster. Example: with baseSpeed 1,
                // dragging 50 px up gives moveSpeed 0.5, and 100 px left gives turnSpeed 0.02
                // without shift.
                if (evt.shiftDown()) {
                    moveSpeed = (lastY - evt.y)
                                * baseSpeed / 50.0F;
                    turnSpeed = (lastX - evt.x)
                                / 1000.0F;
                } else {
                    moveSpeed = (lastY - evt.y)
                                * baseSpeed / 100.0F;
                    turnSpeed = (lastX - evt.x)
                                / 5000.0F;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Each pass tries, in order, to find the browser, look up the nodes, sleep 50 ms and, once
     * ready, apply motion.
     */
    public void run() {
        while (thread != null) {
            if (browser == null
                    && findBrowser()) {
                browser.addAWTObserver(this);
                browser.addBrowserObserver(this);
            }
            if (!ready) {
                ready = lookupNodes();
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException exception) {
                System.out.println(exception.toString());
                stop();
            }
            if (ready
                    && moving) {
                updatePosition();
            }
        }
    }

    /**
     * A new thread is created only when none exists; stop nulls the field so a later start can
     * create one again.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.stop();
            thread = null;
        }
    }

    /**
     * Multiplies row vector v by the 3x3 part and adds entries 9 to 11. It returns a new array, so
     * the direction fields never alias backVec or frontVec.
     */
    private float[] transformPoint(float[] v, float[] m) {
        float[] f = new float[3];
        f[0] = v[0] * m[0] + v[1] * m[3] + v[2] * m[6] + m[9];
        f[1] = v[0] * m[1] + v[1] * m[4] + v[2] * m[7] + m[10];
        f[2] = v[0] * m[2] + v[1] * m[5] + v[2] * m[8] + m[11];
        return f;
    }

    /**
     * Defaults face -Z with backDir preset; frontDir stays zero until lookupNodes runs.
     */
    public walk() {
        position = new float[3];
        orientation = new float[4];
        matrix = new float[12];
        moving = false;
        ready = false;
        backDir = new float[] {0.0F, 0.0F, 1.0F};
        backVec = new float[] {0.0F, 0.0F, 1.0F};
        downVec = new float[] {0.0F, -1.0F, 0.0F};
        enabled = true;
        clearance = 0.5F;
        frontVec = new float[] {0.0F, 0.0F, -1.0F};
        pickInfo = new PickInfo();
        scratch = new float[3];
        frontDir = new float[3];
        hitPoint = new float[3];
        avatarSize = new float[] {0.25F, 1.6F, 0.75F};
        stepHeight = 16.0F;
    }

    // Reverses the per-character key shift applied to embedded strings
    private static String decode(String input) {
        // Subtracts the key character at i modulo the key length from each character, and raises
        // results that are zero or negative by 127.
        char[] toDecode = input.toCharArray();
        char[] key = "".toCharArray();
        int decodeLen = toDecode.length;
        int keyLen = key.length;
        for (int i = 0; i < decodeLen; i++) {
            int keyIndex = i % keyLen;
            int value = toDecode[i] - key[keyIndex];

            if (value <= 0) {
                value += 127;
            }
            toDecode[i] = (char) value;
        }
        String decodedString = new String(toDecode);

        return decodedString;
    }
}
