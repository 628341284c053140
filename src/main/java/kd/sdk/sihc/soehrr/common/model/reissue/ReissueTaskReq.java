/*
 * One unit a collect task is reissued to: the fill unit, the templates and, at the same
 * positions, the template version entries to issue, the units filling in instead of it, and the
 * employees to notify.
 */
package kd.sdk.sihc.soehrr.common.model.reissue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReissueTaskReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject fillunit;
    private final List<Long> rptTplList = new ArrayList<>();
    private final List<Long> rptTplVerList = new ArrayList<>();
    private final List<DynamicObject> insteadunitList = new ArrayList<>();
    private final List<DynamicObject> msgNotifiersList = new ArrayList<>();

    public DynamicObject getFillunit() {
        return fillunit;
    }

    public void setFillunit(DynamicObject fillunit) {
        this.fillunit = fillunit;
    }

    /** Template ids; getRptTplVerList holds their version entry ids in the same order. */
    public List<Long> getRptTplList() {
        return rptTplList;
    }

    public List<Long> getRptTplVerList() {
        return rptTplVerList;
    }

    public List<DynamicObject> getInsteadunitList() {
        return insteadunitList;
    }

    /** Employees (hrpi_employee: id, name) to notify. */
    public List<DynamicObject> getMsgNotifiersList() {
        return msgNotifiersList;
    }
}
