// Stand-in for the host platform's report engine: a report's configuration, its repo entity, its
// big-table columns and its source blocks.
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

public class ReportConf {

    private String repoEntity;
    private List<BigTableColConf> bigTableColConf = new ArrayList<>();
    private List<SrcBlockConf> srcBlockConf = new ArrayList<>();

    public String getRepoEntity() {
        return repoEntity;
    }

    public void setRepoEntity(String repoEntity) {
        this.repoEntity = repoEntity;
    }

    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

    public List<SrcBlockConf> getSrcBlockConf() {
        return srcBlockConf;
    }

    public void setSrcBlockConf(List<SrcBlockConf> srcBlockConf) {
        this.srcBlockConf = srcBlockConf;
    }
}
