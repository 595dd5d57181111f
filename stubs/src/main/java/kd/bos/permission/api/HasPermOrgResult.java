/*
 * Stand-in for the host's permitted organisations: all of them, or a list.
 */
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
