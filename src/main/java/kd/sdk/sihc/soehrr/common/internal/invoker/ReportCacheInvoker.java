/*
 * A CacheObjInvoker over a list of DTOs handed to it, used to persist or query configuration
 * records outside a sheet (version copies, deleted templates, one template's areas).
 */
package kd.sdk.sihc.soehrr.common.internal.invoker;

import java.util.List;

import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

public class ReportCacheInvoker extends CacheObjInvoker {

    public ReportCacheInvoker() {
    }

    public ReportCacheInvoker(List<? extends ReportCacheDto> cacheDtos) {
        setCacheDtoList(cacheDtos);
    }
}
