// Stand-in of the host platform (kd.bos): an operation invoked on a form, with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey);
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
