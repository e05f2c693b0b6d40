// Stand-in for the host platform's report engine: configuration utilities.
package kd.bplat.scmc.report.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;

public final class ReportUtil {

    private ReportUtil() {
    }

    /** The big-table columns that pass the test, as a new mutable set. */
    public static Set<String> filterBigtableCols(ReportConf conf, Predicate<BigTableColConf> test) {
        Set<String> cols = new LinkedHashSet<>();
        for (BigTableColConf col : conf.getBigTableColConf()) {
            if (test.test(col)) {
                cols.add(col.getCol());
            }
        }
        return cols;
    }
}
