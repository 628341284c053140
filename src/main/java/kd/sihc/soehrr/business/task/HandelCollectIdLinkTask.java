/*
 * Scheduled task whose execute does nothing; the static processIdLinks hands back the very list it
 * receives.
 */
package kd.sihc.soehrr.business.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.sihc.soehrr.common.entity.cyccollecttask.HandelCollectTaskIdLinkEntity;

public class HandelCollectIdLinkTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(HandelCollectIdLinkTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

    /**
     * Returns the argument itself, not a copy, so null gives null and later changes by the caller
     * show through.
     */
    public static List<HandelCollectTaskIdLinkEntity> processIdLinks(List<HandelCollectTaskIdLinkEntity> taskList)
    {
        return taskList;
    }
}
