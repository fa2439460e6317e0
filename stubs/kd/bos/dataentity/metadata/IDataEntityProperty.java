// Stand-in of the host platform (kd.bos): a property of an entity type, as its events hand it on.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
