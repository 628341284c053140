/*
 * One execution unit of a fill-unit plan as the all-level publish tree needs it: the unit, the
 * name shown for it (plan alias or org name) and the instead units that fill in its place.
 */
package kd.sihc.soehrr.common.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FillUnitPlanEntry {

    private final long exeunitId;

    private final DynamicObject exeunit;

    private final String displayName;

    private final DynamicObjectCollection insteadunits;

    public FillUnitPlanEntry(long exeunitId, DynamicObject exeunit, String displayName,
                             DynamicObjectCollection insteadunits) {
        this.exeunitId = exeunitId;
        this.exeunit = exeunit;
        this.displayName = displayName;
        this.insteadunits = insteadunits;
    }

    public long getExeunitId() {
        return exeunitId;
    }

    public DynamicObject getExeunit() {
        return exeunit;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DynamicObjectCollection getInsteadunits() {
        return insteadunits;
    }
}
