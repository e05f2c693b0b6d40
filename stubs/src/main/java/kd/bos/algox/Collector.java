// Stand-in for the host platform's distributed algo engine: takes the rows a reduce function emits.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);

    default void collect(Object[] row) {
        collect(new RowX(row));
    }
}
