// Stand-in of the host platform (kd.bos): the base of a task class the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> params);
}
