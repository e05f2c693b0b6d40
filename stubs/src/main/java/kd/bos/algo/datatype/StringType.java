// Stand-in for the host platform's algo engine: the String column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    @Override
    public String getName() {
        return "String";
    }
}
