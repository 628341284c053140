/* Stand-in for the HR platform's DimValueResult: the ids (as text) of the dimension values a user is permitted. */
package kd.hr.hbp.common.model;

import java.util.Set;

public class DimValueResult {
    private final Set<String> dimValueIds;

    public DimValueResult(Set<String> dimValueIds) {
        this.dimValueIds = dimValueIds;
    }

    public Set<String> getDimValueIds() {
        return dimValueIds;
    }
}
