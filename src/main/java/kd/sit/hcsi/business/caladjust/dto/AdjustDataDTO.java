/*
 * The data of an adjustment of calculation results: the task, the details being adjusted (in order, and
 * those the search shows), each detail's cells (fixed columns, item values, rounding of each item, the
 * items it may adjust and those to delete), where each item value came from (TRUE: the calculated result,
 * FALSE: added by an adjustment) and the calculated values, and the items that can be adjusted (item id to
 * its name, scale and rounding).
 */
package kd.sit.hcsi.business.caladjust.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

public class AdjustDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long calTaskId;

    private String searchText;

    private LinkedHashSet<Object> searchedCalPersonIdLinkedSet = new LinkedHashSet<>();

    private HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = HashBasedTable.create();

    private HashBasedTable<Long, String, Boolean> calPersonIdAndItemAndSrcTable = HashBasedTable.create();

    private HashBasedTable<Object, String, BigDecimal> calPersonIdAndItemAndSrcValTable = HashBasedTable.create();

    private LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap = new LinkedHashMap<>();

    /** The instance the caller goes on working with and keeps: the data itself. */
    public static AdjustDataDTO updateInstance(AdjustDataDTO dto) {
        return dto;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /** The details the dialog shows; when no search set them (null), all details of the cells, in order. */
    public LinkedHashSet<Object> getSearchedCalPersonIdLinkedSet() {
        if (searchedCalPersonIdLinkedSet == null) {
            searchedCalPersonIdLinkedSet = new LinkedHashSet<>(calPersonIdAndDetailInfoBasedTable.rowKeySet());
        }
        return searchedCalPersonIdLinkedSet;
    }

    public void setSearchedCalPersonIdLinkedSet(LinkedHashSet<Object> searchedCalPersonIdLinkedSet) {
        this.searchedCalPersonIdLinkedSet = searchedCalPersonIdLinkedSet;
    }

    public HashBasedTable<Object, String, Object> getCalPersonIdAndDetailInfoBasedTable() {
        return calPersonIdAndDetailInfoBasedTable;
    }

    public Table<Long, String, Boolean> getCalPersonIdAndItemAndSrcTable() {
        return calPersonIdAndItemAndSrcTable;
    }

    public Table<Object, String, BigDecimal> getCalPersonIdAndItemAndSrcValTable() {
        return calPersonIdAndItemAndSrcValTable;
    }

    public LinkedHashMap<String, Map<String, Object>> getDynamicFieldIdAndAttrMap() {
        return dynamicFieldIdAndAttrMap;
    }
}
