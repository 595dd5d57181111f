/*
 * Stand-in for the host's state of a tree on the client: the ids of its checked nodes.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {

    private final List<String> checkedNodeIds = new ArrayList<>();

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
