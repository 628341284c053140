/*
 * Runs rule-engine scenes over a batch of records and writes the matched values back into those
 * records in place. generalRule runs each scene config in list order, so a later scene can
 * overwrite a field set by an earlier one. For each config, callRule builds one request per
 * record, using the record id as the serial number, and sends all requests in a single batch call.
 * It then maps each response back to its record by serial number and applies the first match of
 * every rule through buildReturnObjToSource. A single shared instance is reached through ins().
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sihc.soebs.business.application.external.SihcSoehrrExternalService;

import org.apache.commons.collections4.CollectionUtils;

public class RuleEngineHelper {
    private static final Log LOG = LogFactory.getLog(RuleEngineHelper.class);

    /**
     * 通用调用规则情景
     */
    public void generalRule(DynamicObject[] dataRes, List<Map<String, String>> configs, String orgNum) {
        // A null or empty config list returns at once and leaves every record unchanged.
        if (CollectionUtils.isEmpty(configs)) {
            return;
        }
        for (Map<String, String> config : configs) {
            callRule(dataRes, config, orgNum);
        }
    }

    /**
     * 调用规则情景，采用批量接口
     *
     * @param dataRes
     * @param config
     * @param orgNum  (对应接口的buNumber参数)
     */
    private void callRule(DynamicObject[] dataRes, Map<String, String> config, String orgNum) {
        // 组装参数
        List<Map<String, Object>> reqParamsList = new ArrayList<>(dataRes.length);
        // Lets responses find their record by serial number. If two records share an id, only the
        // last one is kept here, and both receive the same results.
        Map<String, DynamicObject> dataResMap = new HashMap<>(dataRes.length);
        for (DynamicObject res : dataRes) {
            dataResMap.put(res.getString("id"), res);
            // 表示面向情景的请求参数
            Map<String, Object> params = new HashMap<>();
            // 业务应用编码
            params.put("bizApp", "soehrr");
            // 情境编码
            String sceneNumber = config.get("scenecode");
            // Read from the same config for every record, so all requests in one batch target a
            // single scene.
            params.put("sceneNumber", sceneNumber);
            // 组织编码
            params.put("buNumber", orgNum);
            // 序列号（requestId）
            params.put("serialNumber", res.getString("id"));
            // 入参变量，变量名->动态对象
            params.put("inputParams", MapInitHelper.ofMap(config.get("scenevar"),
                    HRStringUtils.equals("sihc_soehrr_btbrperson", sceneNumber) ? transBtbrPersonDyn(res) : res
            ));
            // inputParams binds the config's scenevar name to the record. For the
            // sihc_soehrr_btbrperson scene it binds a copy of the record typed as
            // soehrr_btbr_person instead.
            reqParamsList.add(params);
			// Logged once per record, not once per batch.
			LOG.info("RuleEngineHelper.callRule param buNumber {}", orgNum);
        }
		LOG.info("RuleEngineHelper.callRule param fill successed");

        // 批量调用规则
        List<Map<String, Object>> sceneResultList = SihcSoehrrExternalService.batchCallRuleEngineForOriginal(reqParamsList);
		LOG.info("RuleEngineHelper.callRule rule handle successed");

        // 解析返回数据并赋值
        for (Map<String, Object> responseMap : sceneResultList) {
            // 源数据
            DynamicObject sourceData = dataResMap.get(responseMap.get("serialNumber"));
            // A response without policy results leaves its record untouched.
            if (Objects.isNull(responseMap.get("policyResults"))) {
                continue;
            }
            List<Map<String, Object>> policyResults = (List<Map<String, Object>>) responseMap.get("policyResults");
            if (CollectionUtils.isEmpty(policyResults)) {
                continue;
            }
            // Only the first policy result is read. Every rule result inside it is then processed.
            List<Map<String, Object>> ruleResults = (List<Map<String, Object>>) policyResults.get(0).get("ruleResults");
            for (Map<String, Object> ruleResult : ruleResults) {
                List<Map<String, Object>> matchResults = (List<Map<String, Object>>) ruleResult.get("matchResults");
                // Only the first match of each rule is written back. Any further matches are
                // ignored.
                buildReturnObjToSource(sourceData, matchResults.get(0));
            }
        }
		LOG.info("RuleEngineHelper.callRule rule setvalue successed");
    }

    /**
     * Creates an empty soehrr_btbr_person object and copies the person's fields into it. The
     * person passed in is not modified.
     */
    private DynamicObject transBtbrPersonDyn(DynamicObject person) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_btbr_person");
        DynamicObject btbrPerson = serviceHelper.generateEmptyDynamicObject();

        HRDynamicObjectUtils.copy(person, btbrPerson);

        return btbrPerson;
    }

    /**
     * 构建返回的动态对象到源动态对象中
     *
     * @param sourceObject            源动态对象
     * @param singleResultOriginMap   单个结果的原始Map
     */
    private void buildReturnObjToSource(DynamicObject sourceObject, Map<String, Object> singleResultOriginMap) {
        // 1.获取返回字段匹配结构
        // 字段对应的key在当前动态对象中的属性key(如果有多层，则已这种格式key1.key2.key3)
        String field = (String) singleResultOriginMap.get("field");
        // entityType为字段对应实体number
        String entityType = (String) singleResultOriginMap.get("entityType");
        // fieldType为字段对应的字段类型
        String fieldType = (String) singleResultOriginMap.get("fieldType");
        // value为字段的值
        String originValue = (String) singleResultOriginMap.get("value");
        // 2.根据前置信息对匹配结果赋值
        // 2.1是否有需要赋值的实体
        if (HRStringUtils.isNotEmpty(entityType)) {
            // 2.2去掉属性名末尾的.id
            if (field.endsWith(".id")) {
                // For example, "person.org.id" becomes "person.org", which leaves the base-data
                // property path.
                field = field.substring(0, field.lastIndexOf(".id"));
            }
            // 2.3 获取字段属性名，获取字段实体号
            if (field.contains(".")) {
                // Keeps the text after the first dot, so "person.org" gives "org" and "a.b.c"
                // gives "b.c". A field with no dot, or an empty entityType, writes nothing.
                String fieldProperty = field.substring(field.indexOf('.') + 1);
                if ("dynamicObject".equals(fieldType)) {
                    // The property is looked up on the source record's own type, so the cast needs
                    // that type to be a MainEntityType.
                    DynamicProperty prop = ((MainEntityType) sourceObject.getDataEntityType()).getProperty(fieldProperty);
                    // 为单选基础资料
                    if (prop instanceof BasedataProp) {
                        String entityNumber = ((BasedataProp) prop).getBaseEntityId();
                        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                        DynamicObject dyObject = helper.generateEmptyDynamicObject();
                        // Only the id is set. The base-data object is not loaded, so its other
                        // fields stay empty.
                        dyObject.set("id", originValue);
                        sourceObject.set(fieldProperty, dyObject);
                    }
                    // 为多选基础资料
                    else if (prop instanceof MulBasedataProp) {
                        String entityNumber = ((MulBasedataProp) prop).getBaseEntityId();
                        DynamicObjectCollection collection = new DynamicObjectCollection();
                        // 构造基础资料
                        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                        // 设置值 多选基础资料id会以 , 分割
                        for (String id : originValue.split(",")) {
                            // One empty object per id. For example, "11,12" yields two objects
                            // with ids "11" and "12", and the whole collection replaces the
                            // property's current value.
                            DynamicObject dyObject = helper.generateEmptyDynamicObject();
                            dyObject.set("id", id);
                            collection.add(dyObject);
                        }
                        sourceObject.set(fieldProperty, collection);
                    } else {
                        // Any other property kind throws, which also stops the remaining results
                        // of the batch from being applied.
                        throw new KDBizException("prop type error:" + prop.getClass().getName());
                    }
                } else if ("date".equals(fieldType)) {
                    try {
                        // A value seven characters long is treated as year-month only. Every other
                        // length is parsed as a full year-month-day value.
                        if (originValue.length() == 7) {
                            sourceObject.set(fieldProperty,HRDateTimeUtils.parseDate(originValue,"yyyy-MM"));
                        } else {
                            sourceObject.set(fieldProperty, HRDateTimeUtils.parseDate(originValue,"yyyy-MM-dd"));
                        }
                    } catch (ParseException e) {
                        LOG.error("RuleEngineHelper.buildReturnObjToSource date format error",e);
                        // An unparseable date clears the field instead of failing the batch.
                        sourceObject.set(fieldProperty, null);
                    }
                } else {
                    // Any other fieldType stores the raw string value as is.
                    sourceObject.set(fieldProperty, originValue);
                }
            }
        }
    }

    /**
     * Holder class: the instance is created once, when ins() first touches this class.
     */
    private static class Instance {
        private static final RuleEngineHelper INSTANCE = new RuleEngineHelper();
    }

    public static RuleEngineHelper ins() {
        return Instance.INSTANCE;
    }
}
