// Stand-in for the host platform's report engine: a transform of a job's data set.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

    DataSetX doTransform(DataSetX srcData);
}
