/*
 * Stand-in for the host's number with its precision, as a list total shows it.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberPrecision {

    private BigDecimal result;

    private int precision;

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /** The number as shown: rounded to its precision. */
    public BigDecimal getShownResult() {
        return result == null ? null : result.setScale(precision, RoundingMode.HALF_UP);
    }
}
