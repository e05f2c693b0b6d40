// Stand-in for the host platform's algo engine: the Long column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    @Override
    public String getName() {
        return "Long";
    }
}
