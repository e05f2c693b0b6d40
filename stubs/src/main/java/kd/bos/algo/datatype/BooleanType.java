// Stand-in for the host platform's algo engine: the Boolean column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    @Override
    public String getName() {
        return "Boolean";
    }
}
