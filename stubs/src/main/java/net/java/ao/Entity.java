/* Stand-in for an outside API type that cannot be had here: only the members this plug-in calls. */
package net.java.ao;

public interface Entity {
    int getID();
}
