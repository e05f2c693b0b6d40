// Stand-in for the host platform's metadata: a field of this kind.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {

    public ItemClassTypeProp(String name, String displayName) {
        super(name, displayName);
    }
}
