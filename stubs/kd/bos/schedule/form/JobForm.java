// Stand-in of the host platform (kd.bos): the scheduler's progress form. The stand-in runs the job's task class, by the name the job
// gives, in-process, then tells the form's plug-in through the close callback, with the job id and
// "completed" (or the error of a failed task) as return data.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.host.Jobs;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        Map<String, Object> result = new HashMap<>();
        result.put("jobId", job.getId());
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
            result.put("status", "completed");
        } catch (ReflectiveOperationException | RuntimeException e) {
            result.put("status", "failed");
            result.put("error", String.valueOf(e));
        }
        Jobs.finished(view, jobFormInfo.getCloseCallBack(), result);
    }
}
