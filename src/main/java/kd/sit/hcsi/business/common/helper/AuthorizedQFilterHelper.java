/*
 * Turns the data rules of a permission into one filter.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class AuthorizedQFilterHelper {

    /** No permission (null) matches nothing, no rule (empty) matches all, else all rules must hold. */
    public static QFilter getAuthorizedQFilter(List<QFilter> rules) {
        if (rules == null) {
            return new QFilter("1", "!=", 1);
        }
        QFilter filter = new QFilter("1", "=", 1);
        rules.forEach(filter::and);
        return filter;
    }
}
