// Stand-in for the X3D browser's Java API, written from what examine and walk call.
package x3d;

import java.util.Map;
import java.util.TreeMap;

/** A node of the world: its name, its type and its fields by name. */
public class Node {

    private final String name;
    private final String type;
    private final Map<String, Field> fields;

    public Node(String name, String type, Map<String, Field> fields) {
        this.name = name;
        this.type = type;
        this.fields = new TreeMap<>(fields);
    }

    /** The field of that name, or null. */
    public Field getField(String name) {
        return fields.get(name);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name + " (" + type + ") " + fields;
    }
}
