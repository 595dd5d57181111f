/*
 * Stand-in for the host's base of operation results: the ids an operation succeeded on.
 */
package kd.bos.entity.operate;

import java.util.List;

public abstract class AbstractOperationResult {

    public abstract List<Object> getSuccessPkIds();
}
