/*
 * Stand-in for the host's tree control: the root nodes it shows (kept on the page as "nodes") and its
 * checked nodes, which the tree state reflects at once.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();

    private final TreeState treeState = new TreeState();

    public void addNodes(List<TreeNode> roots) {
        nodes.addAll(roots);
        setProperty("nodes", new ArrayList<>(nodes));
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.getCheckedNodeIds().clear();
        setProperty("nodes", new ArrayList<>(nodes));
    }

    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode node : checked) {
            if (!treeState.getCheckedNodeIds().contains(node.getId())) {
                treeState.getCheckedNodeIds().add(node.getId());
            }
        }
    }

    public void uncheckNodes(List<String> ids) {
        treeState.getCheckedNodeIds().removeAll(ids);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Part of the host stand-in: the shown node with the id, at any depth; null when not shown. */
    public TreeNode findNode(String id) {
        return find(nodes, id);
    }

    private static TreeNode find(List<TreeNode> list, String id) {
        for (TreeNode node : list == null ? new ArrayList<TreeNode>() : list) {
            TreeNode found = id.equals(node.getId()) ? node : find(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
