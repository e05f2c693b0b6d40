/*
 * Builds the data pipeline for a transaction detail report through the report framework hooks.
 * setupCtx turns off summing and counting, and caches the parameter object along with its filter
 * ranges for record, adjust and difference bills. modifyBlocks reads those ranges to split each
 * source block template into one block per range. After the blocks are unioned, voucher data is
 * joined and rows are regrouped, and the results are then sorted. buildShowColumn marks bill and
 * voucher number columns as links and hides some columns. The other hooks dereference rptParam, so
 * setupCtx must run before them.
 */
package kd.fi.cal.report.newreport.transdtlrpt.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptHelper;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;
import kd.fi.cal.report.newreport.transdtlrpt.transform.BolckDataXTransform;
import kd.fi.cal.report.newreport.transdtlrpt.transform.DoOrderTransfrom;
import kd.fi.cal.report.newreport.transdtlrpt.transform.GroupMatAccountTransform;
import kd.fi.cal.report.newreport.transdtlrpt.transform.JoinVoucherDataTransform;

public class TransDtlRptHandle implements IReportDataHandle {
    /**
     * Null until setupCtx runs. The same instance is handed to every transform created here and to
     * the helper filter calls.
     */
    private TransDtlRptParam rptParam;
    /**
     * Filter ranges for one bill type, each with its sibling fields below. A null or empty set
     * gives one block with only the base filter; otherwise each range gives its own block.
     */
    private Set<QFilter> filterRange_recordBill;
    private Set<QFilter> filterRange_adjustBill;
    private Set<QFilter> filterRange_diffBill;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // 阻止分组
        ctx.setSumKeyCols(null);
        //不需要汇总和预汇总
        ctx.setSumKeyCols(null);
        // 统计key列
        ctx.setSumKeyCols4Count(null);

        // 视图解析辅助参数
        this.rptParam = (TransDtlRptParam)ctx.getParam(TransDtlRptParam.class.getName());
        // The ranges are cached once here so that modifyBlocks can split blocks without going back
        // to the parameter object.
        this.filterRange_recordBill=rptParam.getFilterRange_recordBill();
        this.filterRange_adjustBill=rptParam.getFilterRange_adjustBill();
        this.filterRange_diffBill=this.rptParam.getFilterRange_diffBill();
    }

    /**
     * 按单据类型与过滤范围重新生成数据块，允许不匹配
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx){
        // The blocks are collected into a new list, which replaces the configured blocks at the
        // end. A template whose entity matches none of the three branches, or whose entity is not
        // among the query objects, leaves no block.
        List<SrcBlockConf> resultBlocks=new ArrayList<SrcBlockConf>(16);
        for (SrcBlockConf blockConf : blockCollector) {
            // setMoreBlockField runs on every template, including templates whose entity later
            // matches no branch.
            String srcEntity = blockConf.getSrcEntity();
            //设置明细块特有数据与字段
            this.setMoreBlockField(srcEntity, blockConf);

            // For example, a cost record template with two record-bill ranges yields two blocks.
            // The filters differ, but the column maps are the same.
            if(srcEntity.equals("cal_costrecord_subentity")){
                this.addBlockConfByRange(this.filterRange_recordBill, "cal_costrecord_subentity", blockConf,resultBlocks, ctx);
            } else if(srcEntity.equals("cal_costadjust_subentity")){
                this.addBlockConfByRange(this.filterRange_adjustBill, "cal_costadjust_subentity", blockConf,resultBlocks, ctx);
            } else if(srcEntity.equals("cal_stdcostdiffbill")){
                this.addBlockConfByRange(this.filterRange_diffBill, "cal_stdcostdiffbill", blockConf,resultBlocks, ctx);
            }
        }
        // The template list passed in is left as it is; the report configuration now points at
        // resultBlocks.
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }


    /****
     * 将计算类型为A、B、C的大表列加入报表列过滤
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Each call returns the keys of the big-table columns with the given calculation type.
        // Because repoColFilter is a set, a key in more than one group is kept only once.
        Set<String> allAKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) ->
                "A".equals(colConf.getCalType()));
        Set<String> allBKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) ->
                "B".equals(colConf.getCalType()));
        Set<String> allCKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) ->
                "C".equals(colConf.getCalType()));
        repoColFilter.addAll(allAKeyCols);
        repoColFilter.addAll(allBKeyCols);
        repoColFilter.addAll(allCKeyCols);
    }


    /**
     * 合并后关联凭证数据，并按核算与组合物料重新分组
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Both transforms get the rptParam that setupCtx cached; only the voucher join also gets
        // ctx.
        transCollector.add(new JoinVoucherDataTransform(rptParam,ctx));
        // 核算与组合物料的重分组需要额外执行
        transCollector.add(new GroupMatAccountTransform(rptParam));
    }


    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // 结果排序
        transCollector.add(new DoOrderTransfrom(rptParam));
        // closeMaterialCategory is called on the shared parameter object after the sort transform
        // is registered, as the last step of this hook.
        rptParam.closeMaterialCategory();
    }

    /**
     * 无分组，不需要group plans
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.setGroupPlans(null);
    }




    /***
     *  为单据编号与凭证号等列设置超链接，并隐藏不需要显示的列
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Only ReportColumn instances are checked. Other AbstractReportColumn kinds pass through
        // unchanged, and the same list instance is returned.
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                ReportColumn rptCol = (ReportColumn) col;
                String colKey = rptCol.getFieldKey();
                Set<String> linkFieldSet = new HashSet<>(16);
                linkFieldSet.add("billno");
                linkFieldSet.add("billnumber");
                linkFieldSet.add("fivouchernum");
                linkFieldSet.add("carryovervouchernum");
                linkFieldSet.add("tempvouchernum");
                linkFieldSet.add("dischargevouchernum");
                linkFieldSet.add("feevouchernum");
                linkFieldSet.add("glvoucher");
                // For example, a column keyed "glvoucher" or "billno" becomes a link, while any
                // key outside the eight listed stays plain.
                if(linkFieldSet.contains(colKey)){
                    rptCol.setHyperlink(true);
                }
            }
        }
        // Hiding runs after the links are set, on the same column list.
        TransDtlRptHelper.createHideColumns(cols);

        return cols;
    }


    /**
     * Does nothing unless entityNum is among the parameter's query objects. Otherwise it builds
     * the base bill filter and ANDs each range with its own copy of it. For example, ranges {r1,
     * r2} give blocks filtered by r1 AND base and r2 AND base, while a null or empty set gives one
     * block filtered by base alone.
     */
    private void addBlockConfByRange(Set<QFilter> filterRanges, String entityNum,SrcBlockConf blockConf,List<SrcBlockConf> resultBlocks, ReportDataCtx ctx){
        if(!rptParam.getQueryObjects().contains(entityNum)) {
            return ;
        }
        QFilter billQ = TransDtlRptHelper.getBaseFilter(rptParam, entityNum);
        if(filterRanges!=null && !filterRanges.isEmpty()){
            for (QFilter q : filterRanges) {
                q = q.and(billQ.copy());
                addBlockConf(q, blockConf, resultBlocks, ctx);
            }
        }else{
            addBlockConf(billQ, blockConf, resultBlocks, ctx);
        }
    }


    /**
     * Builds a fresh block from the template's default values, column maps, entity and type. Its
     * filter is q combined with the template's own filter. BolckDataXTransform is appended only
     * when the new block's transform list is non-null, and every block built here allows unmatched
     * rows.
     */
    private void addBlockConf(QFilter q, SrcBlockConf blockConf,List<SrcBlockConf> resultBlocks, ReportDataCtx ctx){
        SrcBlockConf srcBlockConf=new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        // The template's own data filter is read and ANDed with q; a copy is used so the blocks
        // built from one template do not share one mutable filter instance.
        QFilter uniondataFs = blockConf.getDataFs();
        if(uniondataFs!=null){
            q = q.and(uniondataFs.copy());
        }
        srcBlockConf.setDataFs(q);
        List<IDataXTransform> dataTransForm = srcBlockConf.getDataTransform();
        if(dataTransForm!=null){
            dataTransForm.add(new BolckDataXTransform());
        }
        srcBlockConf.setAllowNotMatch(true);
        resultBlocks.add(srcBlockConf);
    }

    /**
     * 设置更多的单据块字段
     */
    private void setMoreBlockField(String entityNum,SrcBlockConf blockConf){
        // Cost record bills keep the entry paths "entry.id" and "entry.seq". Adjust and difference
        // bills use "entryentity" instead, so for cal_stdcostdiffbill the entryid column maps to
        // "entryentity.id". The method changes the template's maps in place, so every block that
        // addBlockConf copies from it carries these columns.
        String entryIdName = "entry.id";
        String entrySeqName = "entry.seq";
        if("cal_costadjust_subentity".equals(entityNum) ||
                "cal_stdcostdiffbill".equals(entityNum)){
            entryIdName = "entryentity.id";
            entrySeqName = "entryentity.seq";
        }
        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
        // Each report column is added twice: once in the short source map under its own name, and
        // once in the full map with its entity path. The fid column maps to the header "id".
        srcColMap.put("entryid","entryid");
        blockConf.setRepoColSrcColMap(srcColMap);
        Map<String, String>repoColFullSrcColMap=blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("entryid", entryIdName);
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        srcColMap = blockConf.getRepoColSrcColMap();
        srcColMap.put("entryseq","entryseq");
        blockConf.setRepoColSrcColMap(srcColMap);
        repoColFullSrcColMap=blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("entryseq", entrySeqName);
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        srcColMap = blockConf.getRepoColSrcColMap();
        srcColMap.put("fid","fid");
        blockConf.setRepoColSrcColMap(srcColMap);
        repoColFullSrcColMap=blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("fid", "id");
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

        // bizentityobject exists only for adjust and difference bills, and it comes from the
        // entry's invbizentityobject.
        if("cal_costadjust_subentity".equals(entityNum) ||
                "cal_stdcostdiffbill".equals(entityNum)){
            srcColMap = blockConf.getRepoColSrcColMap();
            srcColMap.put("bizentityobject","bizentityobject");
            blockConf.setRepoColSrcColMap(srcColMap);
            repoColFullSrcColMap=blockConf.getRepoColFullSrcColMap();
            repoColFullSrcColMap.put("bizentityobject", "entryentity.invbizentityobject");
            blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        }
    }







}
