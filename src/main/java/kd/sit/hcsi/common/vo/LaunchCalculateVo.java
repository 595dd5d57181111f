/*
 * The last selection of the launch dialog (period, welfare types, welfare payers), kept as JSON in the
 * user's settings.
 */
package kd.sit.hcsi.common.vo;

import java.util.HashSet;
import java.util.Set;

public class LaunchCalculateVo {

    private long periodId;

    private Set<Long> welfareTypes = new HashSet<>();

    private Set<Long> welfarePayers = new HashSet<>();

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getWelfareTypes() {
        return welfareTypes;
    }

    public void setWelfareTypes(Set<Long> welfareTypes) {
        this.welfareTypes = welfareTypes;
    }

    public Set<Long> getWelfarePayers() {
        return welfarePayers;
    }

    public void setWelfarePayers(Set<Long> welfarePayers) {
        this.welfarePayers = welfarePayers;
    }
}
