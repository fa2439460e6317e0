// Stand-in of the host platform (kd.bos): rows were added to an entry.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
