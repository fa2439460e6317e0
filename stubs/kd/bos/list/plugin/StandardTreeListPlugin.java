// Stand-in of the host platform (kd.bos): the standard tree list plug-in; the host itself filters the list by the focused node.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
