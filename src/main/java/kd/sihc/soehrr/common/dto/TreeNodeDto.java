/*
 * One node of the fill-unit tree used for all-level publishing: its sequence number, the sequence
 * of its parent (0 for a root), the org it stands for and its name. An instead node also records
 * the instead unit and the execution unit it fills for. Serializable, because the node list is
 * passed to the publish operation as Base64.
 */
package kd.sihc.soehrr.common.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class TreeNodeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long seq;

    private final long parentSeq;

    private final long orgId;

    private final String name;

    private final long insteadUnitId;

    private final long exeUnitId;

    public TreeNodeDto(long seq, long parentSeq, DynamicObject org, String name, long insteadUnitId, long exeUnitId) {
        this.seq = seq;
        this.parentSeq = parentSeq;
        this.orgId = org == null ? 0L : org.getLong("id");
        this.name = name;
        this.insteadUnitId = insteadUnitId;
        this.exeUnitId = exeUnitId;
    }

    public long getSeq() {
        return seq;
    }

    public long getParentSeq() {
        return parentSeq;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getName() {
        return name;
    }

    public boolean isInsteadTask() {
        return insteadUnitId != 0L;
    }

    public long getExeUnitId() {
        return exeUnitId;
    }

    public long getInsteadUnitId() {
        return insteadUnitId;
    }
}
