/*
 * Kinds of cell comment in a fill-task workbook. The prefix is the localized tag put in front of
 * a user comment: PUBLISH for comments of the issuing side, FILLING for those of the fill unit.
 */
package kd.sihc.soehrr.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public enum CommentTypeEnum {
    PUBLISH("【下发方批注】", "CommentTypeEnum_0"),
    FILLING("【填报方批注】", "CommentTypeEnum_1");

    private final String prefix;

    private final String resourceId;

    CommentTypeEnum(String prefix, String resourceId) {
        this.prefix = prefix;
        this.resourceId = resourceId;
    }

    public LocaleString getPrefix() {
        return new LocaleString(ResManager.loadKDString(prefix, resourceId, "sihc-soehrr-common", new Object[0]));
    }
}
