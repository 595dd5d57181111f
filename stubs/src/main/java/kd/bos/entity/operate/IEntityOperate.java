/*
 * Stand-in for the host's entity operation: whether the list reloads after the operation.
 */
package kd.bos.entity.operate;

public interface IEntityOperate {

    void setCancelRefresh(boolean cancelRefresh);
}
