/*
 * Stand-in for the platform's form view, kept in memory: a run builds one with a FormShowParameter
 * and an IDataModel (it then counts as an open page under the parameter's page id, so getView and
 * getParentView find it until close), adds the controls the form has (addControl), and afterwards
 * reads through plain getters what the code did on it: visibility, enabling, refreshed keys,
 * notifications, field tips, confirms, forms shown, operations invoked, downloads. Client calls go
 * to the view's ClientViewProxy (getService). Entity operations
 * "save" and "submit" run through OperationServiceHelper on the model's data entity; other keys are
 * form operations of the absent form plugins and are only recorded.
 */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BaseView implements IFormView {
    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();

    private final FormShowParameter showParameter;
    private final IDataModel model;
    private final IPageCache pageCache = new MapPageCache();
    private final ClientViewProxy proxy = new ClientViewProxy();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private Map<String, Object> cachedCustomParams;

    public BaseView(FormShowParameter showParameter, IDataModel model) {
        this.showParameter = showParameter;
        this.model = model;
        PAGES.put(showParameter.getPageId(), this);
    }

    /** Adds a control of the form, handed out by getControl(its key). */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    /** The entity of the model's data entity. */
    @Override
    public String getEntityId() {
        return model.getDataEntity().getDataEntityType().getName();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type.isInstance(proxy)) {
            return type.cast(proxy);
        }
        throw new IllegalArgumentException("No view service " + type.getName());
    }

    /** The open page of that id, or null. */
    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return getView(showParameter.getParentPageId());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** Recorded under "key#row". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /** Recorded as "*": the whole view. */
    @Override
    public void updateView() {
        updatedKeys.add("*");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirms.add(new Confirm(message, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener));
    }

    /** Records the form and makes this page its parent; the shown page opens when a run builds a view with that parameter. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
    }

    @Override
    public void cacheFormShowParameter() {
        cachedCustomParams = new HashMap<>(showParameter.getCustomParams());
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        operations.add(operateKey);
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            return OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                    new DynamicObject[] {model.getDataEntity()}, option);
        }
        return new OperationResult();
    }

    /** Nothing to push: the other view's client calls are already on its own ClientViewProxy. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /** No client to bring the page to the front in. */
    @Override
    public void activate() {
    }

    @Override
    public void close() {
        PAGES.remove(getPageId(), this);
    }

    public Map<String, Boolean> getVisibility() {
        return visibility;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getOperations() {
        return operations;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** The custom params as they were at the last cacheFormShowParameter, or null before one. */
    public Map<String, Object> getCachedCustomParams() {
        return cachedCustomParams;
    }

    /** One confirm box shown: its text and who hears the answer. */
    public static class Confirm {
        private final String message;
        private final ConfirmCallBackListener listener;

        Confirm(String message, ConfirmCallBackListener listener) {
            this.message = message;
            this.listener = listener;
        }

        public String getMessage() {
            return message;
        }

        public ConfirmCallBackListener getListener() {
            return listener;
        }
    }

    /** The page cache: one map, large values in the same map. */
    private static class MapPageCache implements IPageCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return new HashMap<>(values);
        }

        @Override
        public String getBigObject(String key) {
            return values.get(key);
        }

        @Override
        public void putBigObject(String key, String value) {
            put(key, value);
        }
    }
}
