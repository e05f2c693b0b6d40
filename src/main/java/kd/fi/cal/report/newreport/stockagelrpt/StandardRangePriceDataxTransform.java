package kd.fi.cal.report.newreport.stockagelrpt;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Adds to every grouped row the key of its standard price, the String column
 * {@code materialstandkeycol}, which the sum transform groups the age groups by and joins to the
 * {@code keycol} of the material cost info ({@code cad_matcostinfo}). It runs when some chosen
 * accounting org does not contain the differences, so its age groups are valued at standard price.
 * <p>
 * The key is built from the material's cost dimensions under the cost type of the row's cost
 * account (and storage org, for the orgs costed per factory): the row's values of those dimension
 * fields, joined by commas in the order the dimensions name them. A material without cost
 * dimensions, or a row without a cost type, has the key "0".
 */
public class StandardRangePriceDataxTransform implements IDataXTransform {

    private static final String KEY_FIELD = "materialstandkeycol";
    private static final String NO_KEY = "0";

    private final StockAgeReportBplatParam reportParam;

    public StandardRangePriceDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Every row starts with "0", so a row the map returns untouched keeps the no-key value.
        DataSetX keyed = srcData.addFields(new Field[] {new Field(KEY_FIELD, DataType.StringType)},
            new Object[] {NO_KEY});
        // The map gets the row meta that includes the new column, so it can find the key field's
        // index.
        return keyed.map(new StandKeyMapFunction(keyed.getRowMeta(), reportParam));
    }

    /** Fills the standard price key of one row. */
    private static final class StandKeyMapFunction extends MapFunction {

        /**
         * Only the three maps are held, not the param, so only they travel with the function when
         * it is serialized.
         */
        private static final long serialVersionUID = 1L;
        private final RowMeta rowMeta;
        private final Map<String, Long> orgCostTypeMap;
        private final Set<Long> hasMultifactoryOrg;
        private final Map<String, String> materialDimensionMap;

        StandKeyMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
            this.rowMeta = rowMeta;
            this.orgCostTypeMap = reportParam.getOrgCostTypeMap();
            this.hasMultifactoryOrg = reportParam.getHasMultifactoryOrg();
            this.materialDimensionMap = reportParam.getMaterialDimensionMap();
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }

        @Override
        public RowX map(RowX row) {
            // Without the cost type or dimension maps, no row can be keyed, and every row keeps
            // "0".
            if (orgCostTypeMap == null || materialDimensionMap == null) {
                return row;
            }
            Long calorg = row.getLong(rowMeta.getFieldIndex("calorg"));
            // The key form is calorg_costaccount, e.g. 100_200. An org costed per factory appends
            // its storage org, e.g. 100_200_300.
            String orgKey = calorg + "_" + row.getLong(rowMeta.getFieldIndex("costaccount"));
            if (hasMultifactoryOrg != null && hasMultifactoryOrg.contains(calorg)) {
                orgKey += "_" + row.getLong(rowMeta.getFieldIndex("storageorg"));
            }
            Long costType = orgCostTypeMap.get(orgKey);
            // No cost type for this org key means no standard price key; the row keeps "0".
            if (costType == null) {
                return row;
            }
            // Keyed by costtype_material, e.g. cost type 5 and material 42 give 5_42.
            String dimensions = materialDimensionMap.get(costType + "_" + row.getLong(rowMeta.getFieldIndex("material")));
            if (StringUtils.isEmpty(dimensions)) {
                return row;
            }
            StringBuilder key = new StringBuilder();
            for (String dimension : dimensions.split(",")) {
                // Dimensions the row has no field for give a negative index and are skipped. The
                // key joins only the present values, e.g. 7 and 9 give "7,9".
                int index = rowMeta.getFieldIndex(dimension.trim(), false);
                if (index >= 0) {
                    key.append(key.length() > 0 ? "," : "").append(row.get(index));
                }
            }
            // If none of the named dimensions is a field of the row, the key stays "0".
            if (key.length() > 0) {
                row.set(rowMeta.getFieldIndex(KEY_FIELD), key.toString());
            }
            return row;
        }
    }
}
