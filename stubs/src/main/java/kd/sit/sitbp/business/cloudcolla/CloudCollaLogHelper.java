/*
 * Stand-in for the maker's cloud collaboration log: entries "TYPE: text" kept in memory, oldest first.
 */
package kd.sit.sitbp.business.cloudcolla;

import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.common.enums.CloudCollaLogTypeEnum;
import kd.sit.sitbp.common.vo.CollaRuleExecuteContext;

public class CloudCollaLogHelper {

    private static final List<String> LOG = new ArrayList<>();

    public static synchronized void logCollaMsgForString(String msg, CloudCollaLogTypeEnum type) {
        LOG.add(type + ": " + msg);
    }

    public static void logCollaMsgForContext(CollaRuleExecuteContext context, CloudCollaLogTypeEnum type) {
        logCollaMsgForString(String.valueOf(context), type);
    }

    public static synchronized List<String> getLog() {
        return new ArrayList<>(LOG);
    }
}
