/*
 * Link data of one fill task in a hatch (issue-downward) chain: the collect task (solution) whose
 * idlinks is to be written, that idlinks text, and the fill task with its submit time.
 */
package kd.sihc.soehrr.common.entity.cyccollecttask;

import java.util.Date;

public class HandelCollectTaskIdLinkEntity {

    private final long solutionId;

    private final String idLinks;

    private final Long fillTaskId;

    private final Date submitTime;

    public HandelCollectTaskIdLinkEntity(long solutionId, String idLinks, Long fillTaskId, Date submitTime) {
        this.solutionId = solutionId;
        this.idLinks = idLinks;
        this.fillTaskId = fillTaskId;
        this.submitTime = submitTime;
    }

    public long getSolutionId() {
        return solutionId;
    }

    public String getIdLinks() {
        return idLinks;
    }

    public Long getFillTaskId() {
        return fillTaskId;
    }

    public Date getSubmitTime() {
        return submitTime;
    }
}
