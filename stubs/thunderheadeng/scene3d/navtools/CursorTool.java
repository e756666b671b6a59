// Stand-in for the outside library thunderheadeng.scene3d.navtools: a 3-D view cursor tool.
package thunderheadeng.scene3d.navtools;

/** A tool the mouse cursor works with in a 3-D view; the view defines what its tools do. */
public interface CursorTool {
}
