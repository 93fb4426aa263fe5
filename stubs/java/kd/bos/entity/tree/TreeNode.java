// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private final boolean isParent;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isParent() {
        return isParent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
