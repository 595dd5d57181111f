/*
 * Stand-in for the maker's lock description: which operation of which user holds a data lock.
 */
package kd.sit.sitbp.common.model;

import java.io.Serializable;

public class MutexLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    private final String dataId;

    private final String opKey;

    private final long userId;

    public MutexLockInfo(String entityNumber, String dataId, String opKey, long userId) {
        this.entityNumber = entityNumber;
        this.dataId = dataId;
        this.opKey = opKey;
        this.userId = userId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDataId() {
        return dataId;
    }

    public String getOpKey() {
        return opKey;
    }

    public long getUserId() {
        return userId;
    }
}
