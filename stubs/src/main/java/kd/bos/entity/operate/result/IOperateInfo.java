/*
 * Stand-in for the host's operation error or validation entry.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    String getTitle();
}
