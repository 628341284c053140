/*
 * A property change waiting for the user's confirmation: the old and new value of the property
 * and a flag. It is kept in the page cache of the view while the confirm dialog is open, so the
 * change handler that runs again after the dialog can tell it is the confirmed follow-up.
 */
package kd.sihc.soehrr.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;

public class PropChangeEnsure implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String CACHE_KEY = PropChangeEnsure.class.getName();

    private final DynamicObject oldVal;

    private final DynamicObject newVal;

    private final String propKey;

    private final boolean flag;

    public PropChangeEnsure(DynamicObject oldVal, DynamicObject newVal, String propKey, boolean flag) {
        this.oldVal = oldVal;
        this.newVal = newVal;
        this.propKey = propKey;
        this.flag = flag;
    }

    /** Stores this pending change in the view's page cache, replacing an earlier one. */
    public void cacheByView(IFormView view) {
        view.getPageCache().put(CACHE_KEY, GzipTools.toByteSerialized(this));
    }

    /** The change pending on the view, or null when none is cached. */
    public static PropChangeEnsure getByPage(IFormView view) {
        String cached = view.getPageCache().get(CACHE_KEY);
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        return (PropChangeEnsure) GzipTools.deSerializedBytes(cached);
    }

    /** Drops the pending change from the view's page cache. */
    public void remove(IFormView view) {
        view.getPageCache().remove(CACHE_KEY);
    }
}
