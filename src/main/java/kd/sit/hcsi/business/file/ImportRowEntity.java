/*
 * One bill of a file import: its sheet rows, its data as read, the objects made of it (by entity) and
 * the file and person record it is saved as.
 */
package kd.sit.hcsi.business.file;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportRowEntity {

    private final int rowIndex;

    private final int endRowIndex;

    private final JSONObject data;

    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(2);

    private DynamicObject fileDy;

    private DynamicObject personDy;

    public ImportRowEntity(int rowIndex, int endRowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.endRowIndex = endRowIndex;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    /** The first sheet row of the bill, the key of its messages. */
    public int getRowIndex() {
        return rowIndex;
    }

    public int getEndRowIndex() {
        return endRowIndex;
    }

    public DynamicObject getEntityDyobj(String entityId) {
        return entityDyobjs.get(entityId);
    }

    public void setEntityDyobj(String entityId, DynamicObject dyobj) {
        entityDyobjs.put(entityId, dyobj);
    }

    public DynamicObject getFileDy() {
        return fileDy;
    }

    public void setFileDy(DynamicObject fileDy) {
        this.fileDy = fileDy;
    }

    public DynamicObject getPersonDy() {
        return personDy;
    }

    public void setPersonDy(DynamicObject personDy) {
        this.personDy = personDy;
    }
}
