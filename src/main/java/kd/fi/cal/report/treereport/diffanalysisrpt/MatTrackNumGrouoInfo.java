package kd.fi.cal.report.treereport.diffanalysisrpt;

import java.util.List;
import java.util.Map;

/**
 * One batch of the order material / track number pairs that the production-out and WIP nodes
 * split their rows by. The lists run in step: filter i selects the pair (matIdList[i],
 * trackIdList[i]). The two maps give the numbers shown in the node labels and may be shared by
 * all batches. The setters keep the references, since the caller fills the lists afterwards.
 */
public class MatTrackNumGrouoInfo {

    /**
     * The two id lists must grow together; adding to one without the other breaks the pairing by
     * index with filterStringList.
     */
    private List<Long> matIdList;
    private List<Long> trackIdList;
    /**
     * A map shared by all batches can hold ids of other batches too, so look ids up from this
     * batch's own lists.
     */
    private Map<Long, String> matIdAndNumMap;
    private Map<Long, String> trackIdAndNumMap;
    private List<String> filterStringList;

    public List<Long> getMatIdList() {
        return matIdList;
    }

    public void setMatIdList(List<Long> matIdList) {
        this.matIdList = matIdList;
    }

    public List<Long> getTrackIdList() {
        return trackIdList;
    }

    public void setTrackIdList(List<Long> trackIdList) {
        this.trackIdList = trackIdList;
    }

    public Map<Long, String> getMatIdAndNumMap() {
        return matIdAndNumMap;
    }

    public void setMatIdAndNumMap(Map<Long, String> matIdAndNumMap) {
        this.matIdAndNumMap = matIdAndNumMap;
    }

    public Map<Long, String> getTrackIdAndNumMap() {
        return trackIdAndNumMap;
    }

    public void setTrackIdAndNumMap(Map<Long, String> trackIdAndNumMap) {
        this.trackIdAndNumMap = trackIdAndNumMap;
    }

    /** The pairs' filters in the expression language, as DataSet.splitByFilter takes them. */
    public List<String> getFilterStringList() {
        return filterStringList;
    }

    public void setFilterStringList(List<String> filterStringList) {
        this.filterStringList = filterStringList;
    }
}
