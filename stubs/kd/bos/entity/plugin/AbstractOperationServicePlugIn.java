// Stand-in of the host platform (kd.bos): the base of operation plug-ins. The host creates the plug-ins
// that an entity's metadata names for an operation ("opPlugins"), hands them the operation's option and
// calls afterExecuteOperationTransaction once the records are saved.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
