/*
 * Stand-in for the maker's truncation (rounding) methods of amounts: a code, the places kept and how the
 * rest is dropped.
 */
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum TruncationEnum {

    /** 四舍五入到元 */
    ROUND_YUAN("1", 0, RoundingMode.HALF_UP),
    /** 四舍五入到角 */
    ROUND_JIAO("2", 1, RoundingMode.HALF_UP),
    /** 四舍五入到分 */
    ROUND_FEN("3", 2, RoundingMode.HALF_UP),
    /** 见角进元 */
    UP_YUAN("4", 0, RoundingMode.UP),
    /** 舍去角分 */
    DOWN_YUAN("5", 0, RoundingMode.DOWN);

    private final String code;

    private final int scale;

    private final RoundingMode mode;

    TruncationEnum(String code, int scale, RoundingMode mode) {
        this.code = code;
        this.scale = scale;
        this.mode = mode;
    }

    /** The value truncated by the method of the code; an unknown code or no value leaves it as it is. */
    public static BigDecimal getBigDecimalValue(BigDecimal value, String code) {
        if (value == null) {
            return null;
        }
        for (TruncationEnum t : values()) {
            if (t.code.equals(code)) {
                return value.setScale(t.scale, t.mode);
            }
        }
        return value;
    }
}
