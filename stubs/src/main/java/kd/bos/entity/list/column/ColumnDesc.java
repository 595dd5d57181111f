/*
 * Stand-in for the host's list column description of a field.
 */
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
