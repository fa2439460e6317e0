// Stand-in of the host platform (kd.bos): a numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
