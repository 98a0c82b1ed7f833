/*
 * Holds one integer resource id constant, view_tree_lifecycle_owner.
 */
package viewtree;

public final class ViewTreeIds {
    public static final int view_tree_lifecycle_owner = 2131297348;
}
