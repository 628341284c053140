/*
 * Carries the parameters of one publish run into PublishGenReportListService: the fill tasks to
 * build detail data for, further fill tasks that are only queried, the report classification, the
 * collect task whose first fill object supplies the data time range, and an optional parent fill
 * task whose staged data is cleared. Both list getters return an empty list while the field is
 * unset, so callers can iterate without null checks.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.publish;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class PublishGenReportBO implements Serializable {

    private static final long serialVersionUID = 1L;

    //数据方案任务单id
    private List<Long> fillTaskIdList;

    /**
     * 非快速填报实时拉取任务单
     */
    private List<Long> notPullFillTaskIdList;

    private Long reportClassifyId;

    /**
     * 父级任务单id
     */
    private Long parentFillTaskId;

    /**
     * Unboxed to long by the service, so it must be set before publishing.
     */
    private Long collectTaskId;

    /**
     * Logged at the start of execute, so every field appears in the log.
     */
    @Override
    public String toString() {
        return "PublishGenReportBO{" +
                "fillTaskIdList=" + fillTaskIdList +
                ", notPullFillTaskIdList=" + notPullFillTaskIdList +
                ", reportClassifyId=" + reportClassifyId +
                ", parentFillTaskId=" + parentFillTaskId +
                ", collectTaskId=" + collectTaskId +
                '}';
    }

    public Long getCollectTaskId() {
        return collectTaskId;
    }

    public void setCollectTaskId(Long collectTaskId) {
        this.collectTaskId = collectTaskId;
    }

    public List<Long> getNotPullFillTaskIdList() {
        return notPullFillTaskIdList == null ? Collections.emptyList() : notPullFillTaskIdList;
    }

    public void setNotPullFillTaskIdList(List<Long> notPullFillTaskIdList) {
        this.notPullFillTaskIdList = notPullFillTaskIdList;
    }

    public Long getParentFillTaskId() {
        return parentFillTaskId;
    }

    public void setParentFillTaskId(Long parentFillTaskId) {
        this.parentFillTaskId = parentFillTaskId;
    }

    public List<Long> getFillTaskIdList() {
        return fillTaskIdList == null ? Collections.emptyList() : fillTaskIdList;
    }

    public void setFillTaskIdList(List<Long> fillTaskIdList) {
        this.fillTaskIdList = fillTaskIdList;
    }

    public Long getReportClassifyId() {
        return reportClassifyId;
    }

    public void setReportClassifyId(Long reportClassifyId) {
        this.reportClassifyId = reportClassifyId;
    }
}
