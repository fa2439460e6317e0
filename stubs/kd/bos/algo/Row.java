// Stand-in of the host platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Long getLong(String field);
}
