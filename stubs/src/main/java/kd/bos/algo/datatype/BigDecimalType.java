// Stand-in for the host platform's algo engine: the BigDecimal column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    @Override
    public String getName() {
        return "BigDecimal";
    }
}
