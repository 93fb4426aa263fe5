// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.tree;

// A node of a tree view; only its id is read here.
public class TreeNode {
    private final String id;

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
