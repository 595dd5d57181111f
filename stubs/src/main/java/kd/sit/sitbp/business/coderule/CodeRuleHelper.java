/*
 * Stand-in for the maker's code rule helper: the message of a code rule failure (a business exception
 * whose error code is of the code rule service, "bos.coderule...") in an exception's causes, else null.
 */
package kd.sit.sitbp.business.coderule;

import kd.bos.exception.KDException;

public class CodeRuleHelper {

    public static String getCodeRuleExceptionInfo(Exception exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof KDException && ((KDException) t).getErrorCode() != null
                && String.valueOf(((KDException) t).getErrorCode().getCode()).startsWith("bos.coderule")) {
                return t.getMessage();
            }
        }
        return null;
    }
}
