// Stand-in for the host platform's metadata: a field of this kind.
package kd.bos.entity.property;

public class FlexProp extends FieldProp {

    public FlexProp(String name, String displayName) {
        super(name, displayName);
    }
}
