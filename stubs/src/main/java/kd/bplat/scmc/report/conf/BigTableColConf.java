// Stand-in for the host platform's report engine: one column of a report's big table, with its
// calculation type (A, B, C).
package kd.bplat.scmc.report.conf;

public class BigTableColConf {

    private final String col;
    private final String calType;

    public BigTableColConf(String col, String calType) {
        this.col = col;
        this.calType = calType;
    }

    public String getCol() {
        return col;
    }

    public String getCalType() {
        return calType;
    }
}
