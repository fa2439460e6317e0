// Stand-in of the host platform (kd.bos): hands the end of a job back to the form that dispatched it.
package kd.bos.host;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;

public final class Jobs {

    private Jobs() {
    }

    public static void finished(IFormView view, CloseCallBack callBack, Object result) {
        ((FormView) view).callBack(callBack, result);
    }
}
