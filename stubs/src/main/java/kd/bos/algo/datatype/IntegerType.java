// Stand-in for the host platform's algo engine: the Integer column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    @Override
    public String getName() {
        return "Integer";
    }
}
