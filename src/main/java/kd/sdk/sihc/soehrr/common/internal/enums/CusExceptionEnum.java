/*
 * Localized messages of the module's own errors. PARAM_ERROR and CALLBACK_ERROR hold one %s for
 * the parameter or handler name that callers fill in with String.format.
 */
package kd.sdk.sihc.soehrr.common.internal.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CusExceptionEnum {
    PARAM_ERROR("参数错误：%s", "CusExceptionEnum_0"),
    CALLBACK_ERROR("回调处理失败：%s", "CusExceptionEnum_1"),
    SAVE_ERROR("保存失败，请稍后重试。", "CusExceptionEnum_2"),
    DATA_ERROR("数据异常，请联系管理员。", "CusExceptionEnum_3");

    private final String text;
    private final String resourceId;

    CusExceptionEnum(String text, String resourceId) {
        this.text = text;
        this.resourceId = resourceId;
    }

    public String getName() {
        return ResManager.loadKDString(text, resourceId, "sdk-sihc-soehrr", new Object[0]);
    }
}
