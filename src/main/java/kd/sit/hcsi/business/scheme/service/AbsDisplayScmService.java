/*
 * Services of display scheme pages: searching the field tree (redrawn from the root nodes the page keeps
 * in its cache) and the fields chosen in a grid.
 */
package kd.sit.hcsi.business.scheme.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.sit.sitbp.common.cache.SITPageCache;

public abstract class AbsDisplayScmService {

    private static final String TREE_KEY = "treeviewap";

    private static final String CACHE_ROOT_NODE = "CACHE_ROOT_NODE";

    /**
     * Shows the nodes whose text contains the text, with their children, and (keepParents) the groups
     * above them; all nodes for an empty text.
     */
    @SuppressWarnings("unchecked")
    public static void searchTreeNode(String text, IFormView view, boolean keepParents) {
        List<TreeNode> roots = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(new SITPageCache(view).get(CACHE_ROOT_NODE, String.class));
        TreeView tree = view.getControl(TREE_KEY);
        tree.deleteAllNodes();
        tree.addNodes(text == null || text.trim().isEmpty() ? roots : matching(roots, text.trim(), keepParents));
    }

    private static List<TreeNode> matching(List<TreeNode> nodes, String text, boolean keepParents) {
        List<TreeNode> out = new ArrayList<>();
        for (TreeNode node : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            if (node.getText() != null && node.getText().contains(text)) {
                out.add(node);
                continue;
            }
            List<TreeNode> children = matching(node.getChildren(), text, keepParents);
            if (!children.isEmpty() && keepParents) {
                node.setChildren(children);
                out.add(node);
            } else {
                out.addAll(children);
            }
        }
        return out;
    }

    /** Selects the rows of the entry whose field contains the text (none for an empty text). */
    public static void searchFieldName(String text, IFormView view, String entryKey, String field) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        List<Integer> found = new ArrayList<>();
        for (int i = 0; text != null && !text.trim().isEmpty() && i < rows.size(); i++) {
            String value = rows.get(i).getString(field);
            if (value != null && value.contains(text.trim())) {
                found.add(i);
            }
        }
        int[] selected = found.stream().mapToInt(Integer::intValue).toArray();
        view.<EntryGrid>getControl(entryKey).selectRows(selected, selected.length == 0 ? -1 : selected[0]);
    }
}
