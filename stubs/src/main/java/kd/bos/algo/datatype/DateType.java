// Stand-in for the host platform's algo engine: the Date column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    @Override
    public String getName() {
        return "Date";
    }
}
