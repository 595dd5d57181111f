/*
 * Stand-in for the host's API result: what a service call hands back.
 */
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
