// Stand-in of the host platform (kd.bos): a numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final long id;
    private final String bizObjectId;

    public CodeRuleInfo(long id, String bizObjectId) {
        this.id = id;
        this.bizObjectId = bizObjectId;
    }
}
