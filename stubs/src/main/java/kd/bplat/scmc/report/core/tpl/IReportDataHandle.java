// Stand-in for the host platform's report engine: a report's callbacks, in the order the engine
// calls them; each does nothing unless the handle overrides it.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {

    default void setupCtx(ReportDataCtx ctx) {
    }

    default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
    }

    default void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
    }

    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void beforeGroupData(ReportDataCtx ctx) {
    }

    default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
    }

    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        return cols;
    }
}
