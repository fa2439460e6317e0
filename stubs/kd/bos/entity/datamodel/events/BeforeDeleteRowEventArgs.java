// Stand-in of the host platform (kd.bos): rows of an entry are about to be deleted.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
}
