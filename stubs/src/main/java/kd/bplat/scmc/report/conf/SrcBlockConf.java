// Stand-in for the host platform's report engine: one source block, the query of one source entity
// mapped onto the report's columns, with its filters and transforms.
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SrcBlockConf {

    private String srcEntity;
    private String type;
    private Map<String, String> repoColFullSrcColMap = new LinkedHashMap<>();
    private Map<String, String> repoColSrcColMap = new LinkedHashMap<>();
    private Map<String, Object> defVals = new LinkedHashMap<>();
    private QFilter dataFs;
    private QFilter userFs;
    private boolean allowNotMatch;
    private boolean enbale = true;
    private final List<IDataXTransform> dataTransform = new ArrayList<>();

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Report column to the full path of its source field, e.g. entryid to entry.id. */
    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public void setRepoColFullSrcColMap(Map<String, String> repoColFullSrcColMap) {
        this.repoColFullSrcColMap = repoColFullSrcColMap;
    }

    public Map<String, String> getRepoColSrcColMap() {
        return repoColSrcColMap;
    }

    public void setRepoColSrcColMap(Map<String, String> repoColSrcColMap) {
        this.repoColSrcColMap = repoColSrcColMap;
    }

    /** Report column to the expression that fills it where the source has no field for it. */
    public Map<String, Object> getDefVals() {
        return defVals;
    }

    public void setDefVals(Map<String, Object> defVals) {
        this.defVals = defVals;
    }

    /** The block's own filter, on source paths. */
    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    /** The user's filter, on report columns. */
    public QFilter getUserFs() {
        return userFs;
    }

    public void setUserFs(QFilter userFs) {
        this.userFs = userFs;
    }

    public boolean isAllowNotMatch() {
        return allowNotMatch;
    }

    public void setAllowNotMatch(boolean allowNotMatch) {
        this.allowNotMatch = allowNotMatch;
    }

    public boolean isEnbale() {
        return enbale;
    }

    public void setEnbale(boolean enbale) {
        this.enbale = enbale;
    }

    /** The transforms run on the block's rows, in order; never null. */
    public List<IDataXTransform> getDataTransform() {
        return dataTransform;
    }
}
