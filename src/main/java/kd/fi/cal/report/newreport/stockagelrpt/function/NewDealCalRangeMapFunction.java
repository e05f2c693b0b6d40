/*
 * Derives two comma-joined key columns for each entry row from field-name lists held in
 * configuration maps taken from the report parameter. dividebasisvalue is built only for
 * non-standard-cost rows whose calrange id is in the empty-range set. It uses the field list of
 * the row's dividebasis and falls back to the cost account's dividebasis when the row has none.
 * caldimensionvalue is built for every row from a list chosen by calorg for standard-cost books
 * and by caldimension id otherwise. Both columns default to "0" when no list or no field value is
 * found.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.config.client.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 分录计算范围处理
 * 
 */
public class NewDealCalRangeMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Calrange ids treated as empty ranges; only rows whose calrange is in this set get a
     * dividebasisvalue.
     */
    private Set<Long> emptyRangeIdsSet;
    /**
     * Dividebasis id mapped to a comma-separated list of row field names whose values form
     * dividebasisvalue.
     */
    private Map<Long, String> dividebasisMap;
    /**
     * Caldimension id mapped to a comma-separated field-name list, used for rows that are not
     * standard cost.
     */
    private Map<Long, String> caldimensionMap;
    private RowMeta rowMeta;
    /**
     * Calorg id mapped to a comma-separated field-name list, used instead of caldimensionMap for
     * standard-cost rows.
     */
    private Map<Long, String> calorgdiffcolMap;
    //按成本账簿获取的被分摊成本域
    private Map<Long, Long> costAccountDividebasisMap;

    public NewDealCalRangeMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
        this.emptyRangeIdsSet = reportParam.getEmptyRangeIdsSet();
        this.dividebasisMap = reportParam.getDividebasisMap();
        this.caldimensionMap = reportParam.getCaldimensionMap();
        this.rowMeta = rowMeta;
        this.calorgdiffcolMap = reportParam.getCalorgdiffcolMap();
        this.costAccountDividebasisMap = reportParam.getCostAccountDividebasisMap();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // Names present in the row meta; list entries naming a column outside this set are skipped
        // rather than looked up. The set is rebuilt on every row.
        Set<String> fieldNamesSet = new HashSet<>(16);
        String[] fieldNames = rowMeta.getFieldNames();
        for (String fieldName : fieldNames) {
            if (!StringUtils.isBlank(fieldName)) {
                fieldNamesSet.add(fieldName);
            }
        }
        // 跟据被分摊成本域处理
        int calrangeIndex = rowMeta.getFieldIndex("calrange");
        Long calRangeId = row.getLong(calrangeIndex);
        int dividebasisvalueIndex = rowMeta.getFieldIndex("dividebasisvalue");
        // The default is written first, so rows that skip the branch below, or that have no usable
        // field values, still carry "0".
        row.set(dividebasisvalueIndex, "0");
        /*
         * 非标准成本账簿且计算范围为空时，按被分摊成本域生成被分摊成本域值
         */
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        String accounttype = row.getString(accounttypeIndex);
        // Standard-cost rows never enter this branch, so their dividebasisvalue stays "0".
        if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) && emptyRangeIdsSet.contains(calRangeId)) {
            int dividebasisIndex = rowMeta.getFieldIndex("dividebasis");
            Long dividebasisid = row.getLong(dividebasisIndex);
            // 被分摊成本域为空，取成本账簿对应的被分摊成本域
            if (null == dividebasisid || dividebasisid == 0) {
                int costaccountIndex = rowMeta.getFieldIndex("costaccount");
                Long costaccountId = row.getLong(costaccountIndex);
                if (costAccountDividebasisMap != null){
                    dividebasisid = costAccountDividebasisMap.get(costaccountId);
                    if (dividebasisid!= null && dividebasisid != 0){
                        // 设置表体字段值
                        row.set(dividebasisIndex, dividebasisid);
                    }
                }
            }
            // 按id取到成本域数据
            String dividebasisStr = dividebasisMap.get(dividebasisid);
            if (!StringUtils.isEmpty(dividebasisStr)) {
                // 按被分摊成本域的字段拼接表体字段值
                String[] dividebasiss = dividebasisStr.split(",");
                StringBuilder dividebasisSb = new StringBuilder();
                for (String dividebasis : dividebasiss) {
                    if (fieldNamesSet.contains(dividebasis)) {
                        int fieldIndex = rowMeta.getFieldIndex(dividebasis);
                        Object value = row.get(fieldIndex);
                        String valueStr = String.valueOf(value);
                        if (!StringUtils.isEmpty(valueStr)) {
                            dividebasisSb.append(valueStr);
                            dividebasisSb.append(",");
                        }
                    }
                }
                // Drops the trailing comma; if nothing was appended, the "0" default remains.
                if (dividebasisSb.length() > 0) {
                    // 设置被分摊成本域值字段
                    row.set(dividebasisvalueIndex, dividebasisSb.substring(0, dividebasisSb.length() - 1));
                }
            }
        }
        // 跟据成本计算维度处理
        int caldimensionIndex = rowMeta.getFieldIndex("caldimension");
        Long caldimensionid = row.getLong(caldimensionIndex);
        int caldimensionvalueIndex = rowMeta.getFieldIndex("caldimensionvalue");
        row.set(caldimensionvalueIndex, "0");
        String caldimensionStr = null;

        // The field list comes from calorg for standard-cost books and from the row's caldimension
        // id otherwise; a missing map entry leaves the "0" default.
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {//账簿为标准成本，按核算组织获取
            int calorgIndex = rowMeta.getFieldIndex("calorg");
            Long calorgId = row.getLong(calorgIndex);
            caldimensionStr = calorgdiffcolMap.get(calorgId);
        } else {//其他账簿直接按计算维度id获取
            caldimensionStr = caldimensionMap.get(caldimensionid);
        }

        // 按id取到成本计算维度数据
        if (!StringUtils.isEmpty(caldimensionStr)) {
            // 按维度字段拼接表体字段值
            String[] caldimensions = caldimensionStr.split(",");
            StringBuilder caldimensionsSb = new StringBuilder();
            for (String caldimension : caldimensions) {
                if (fieldNamesSet.contains(caldimension)) {
                    int fieldIndex = rowMeta.getFieldIndex(caldimension);
                    Object value = row.get(fieldIndex);
                    String valueStr = String.valueOf(value);
                    if (!StringUtils.isEmpty(valueStr)) {
                        caldimensionsSb.append(valueStr);
                        caldimensionsSb.append(",");
                    }
                }
            }
            if (caldimensionsSb.length() > 0) {
                // 设置计算维度值字段
                row.set(caldimensionvalueIndex, caldimensionsSb.substring(0, caldimensionsSb.length() - 1));
            }
        }
        return row;
    }

}
