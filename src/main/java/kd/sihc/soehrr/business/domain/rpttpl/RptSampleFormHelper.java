/*
 * Runs a three-tab wizard for editing a report template. It handles tab navigation with a save on
 * leaving each tab, opens the embedded sample spreadsheet form, rewrites numbers when a template
 * is copied, builds colour legends for spreadsheet areas, checks template numbers, loads template
 * variables into the sheet manager, and sets which fields and buttons are visible. The methods
 * share state through page cache keys: "cache_tab_name" holds the current tab,
 * "cache_spreadap_style" holds the sample form's page id, and "legend" is a legend flag. They also
 * share custom params of the form show parameter such as "iscopy". changeTab always calls
 * leaveNowTab before arriveActiveTab. getSampleView only finds a form after showSamplePage has
 * stored its page id.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.helper.SOEHRRServiceHelper;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;
import kd.sihc.soehrr.common.spread.SpreadSetToolParam;
import kd.sihc.soehrr.common.spread.command.SampleToolbarGroupsCommand;
import kd.sihc.soehrr.common.spread.command.SetSheetNameCommand;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

/**
 * A stateless utility: every member is static, and the private constructor stops instances from
 * being created.
 */
public final class RptSampleFormHelper {

    /**
     * Used only by validateNumber to trace the number being checked and the outcome.
     */
    private final static Log LOG = LogFactory.getLog(RptSampleFormHelper.class);

    private RptSampleFormHelper() {
    }

    //key:operateKey_nowTabName,value:target tab
    private static final Map<String, String> STEP_MAP = Maps.newHashMapWithExpectedSize(16);

    static {
        // Each key is the button's operate key plus "_" plus the tab being left, and each value is
        // the tab to open. No entry exists for "prevstep_firstpage" or "nextstep_thirdpage", so
        // those presses do nothing.
        STEP_MAP.put("nextstep_firstpage", "secondpage");
        STEP_MAP.put("nextstep_secondpage", "thirdpage");
        STEP_MAP.put("prevstep_secondpage", "firstpage");
        STEP_MAP.put("prevstep_thirdpage", "secondpage");
    }


    /**
     * Works out the target tab from the pressed button and the cached current tab, lets the
     * current tab save itself, and switches only if that save succeeds. For example, operateKey
     * "prevstep" with "thirdpage" cached gives key "prevstep_thirdpage", which maps to
     * "secondpage".
     */
    public static void changeTab(String operateKey, SpreadModelParam spreadModelParam, OperateOption option) {
        IFormView view = spreadModelParam.getView();
        String nowTab = (String) view.getPageCache().get("cache_tab_name");
        // Nothing is cached before the first navigation, so the wizard is taken to be on its first
        // tab.
        if (HRStringUtils.isEmpty(nowTab)) {
            nowTab = "firstpage";
        }
        String stepKey = operateKey + "_" + nowTab;
        String activeTab = STEP_MAP.get(stepKey);
        // Combinations with no mapping return before leaveNowTab runs, so no save happens for
        // them.
        if (HRStringUtils.isEmpty(activeTab)) {
            return;
        }

        // leaveNowTab receives the tab being left, even though its parameter is named activeTab. A
        // failed save there keeps the user on the current tab.
        boolean canLeave = RptSampleFormHelper.leaveNowTab(nowTab, spreadModelParam, operateKey, option);
        if (canLeave) {
            Tab tab = view.getControl("tabap");
            tab.activeTab(activeTab);
            // The cache is updated only after a successful switch, so the next press is resolved
            // from the new tab.
            view.getPageCache().put("cache_tab_name", activeTab);
            arriveActiveTab(activeTab, spreadModelParam);
        }
    }


    /**
     * Updates the visibility and enabled state of page elements after the given tab becomes active.
     *
     * @param activeTab The tab that has been activated.
     * @param spreadModelParam Parameters relevant to the spread model.
     */
    public static void arriveActiveTab(String activeTab, SpreadModelParam spreadModelParam) {
        // Called after a tab switch to set which buttons, fields and legend containers are visible
        // or enabled for that tab. The three cases match the values in STEP_MAP.
        IFormView view = spreadModelParam.getView();
        DynamicObject rptTpl = view.getModel().getDataEntity();
        switch (activeTab) {
            case "firstpage":
                // The first tab has no previous step, and it hides save, submit, the legend and
                // the modify button.
                view.setVisible(Boolean.FALSE,
                    new String[] {"prevstep", "rpt_modify", "bar_save", "legend", "bar_submit"});
                Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");

                // A template that is already persisted (non-zero id) keeps its report type and
                // number fixed.
                if (rptTpl.getLong("id") != 0) {
                    view.setEnable(Boolean.FALSE, "rpttype", "number");
                }
                // For a copy, organisation, control strategy and type are locked. The number stays
                // editable only when no code rule exists for "soehrr_rpttpl" and the record is
                // still unsaved (id 0).
                if (Objects.nonNull(isCopy) && isCopy) {
                    view.setEnable(Boolean.FALSE, "createorg", "ctrlstrategy", "rpttype");
                    boolean exist = CodeRuleServiceHelper.isExist("soehrr_rpttpl", rptTpl, null);
                    if (!exist) {
                        view.setEnable(Boolean.valueOf(rptTpl.getLong("id") == 0), "number");
                    }

                }

                // In view mode every spreadsheet toolbar item is locked on the client.
                if (RptSampleFormHelper.isView(view)) {
                    SpreadClientInvoker.invokeLockAllToolbarItems(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey(), true);
                }
                break;
            case "secondpage":
                // An empty "cache_spreadap_style" means the sample form has not been opened on
                // this page yet. showSamplePage opens it and stores its page id, so later visits
                // take the else branch.
                if (HRStringUtils.isEmpty((String) view.getPageCache().get("cache_spreadap_style"))) {
                    RptSampleFormHelper.showSamplePage(view);
                    //点进来得，样表锁住了，不允许修改
                    if (rptTpl.getBoolean("islocksample") && !RptSampleFormHelper.isView(
                        view)) {
                        view.setVisible(Boolean.TRUE, "rpt_modify");
                    }

                } else {
                    //点进来得，样表锁住了，不允许修改
                    boolean isView = RptSampleFormHelper.isView(view);
                    // The sample form already exists, so it is told to lock its sheet.
                    // sendFormAction then passes that child view's actions through this view.
                    if (rptTpl.getBoolean("islocksample") || isView) {
                        IFormView sampleView = RptSampleFormHelper.getSampleView(view);
                        if (Objects.nonNull(sampleView)) {
                            sampleView.invokeOperation("locksheet");
                            view.sendFormAction(sampleView);
                        }
                    }
                    if (!isView && rptTpl.getBoolean("islocksample")) {
                        view.setVisible(Boolean.TRUE, "rpt_modify");
                    }

                }
                // The second tab always offers both directions and hides the final-step buttons.
                view.setVisible(Boolean.TRUE, new String[] {"prevstep", "nextstep"});
                view.setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_submit", "legend"});
                break;
            case "thirdpage":
                view.setVisible(Boolean.FALSE, new String[] {"nextstep"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_save", "legend"});
                // Submit appears on the last tab only when audit is switched on for this entity.
                if (HRBaseDataConfigUtil.getAudit(view.getEntityId())) {
                    view.setVisible(Boolean.TRUE, new String[] {"bar_submit"});
                }
                //统计型报表按集合类型显示图例，其他类型只显示动态汇总区
                String collectType = rptTpl.getString("collecttype");
                String rptTplType = rptTpl.getString("rpttype");
                // For statistics reports, SUM shows the calculate, lock and fill legends, and LIST
                // shows the total-summary and dynamic-summary legends. Any other collect type
                // hides all five. The keys match the "containflex" keys built in createFlex.
                if (HRStringUtils.equals(rptTplType, RptTypeEnum.STATISTICS.getType())) {
                    view.setVisible(HRStringUtils.equals(collectType, CollectTypeEnum.SUM.getType()),
                        new String[] {"containflex" + AreaSettingEnum.CAL.getValue(),
                            "containflex" + AreaSettingEnum.LOCK.getValue(),
                            "containflex" + AreaSettingEnum.FILL.getValue()});
                    view.setVisible(HRStringUtils.equals(collectType, CollectTypeEnum.LIST.getType()),
                        new String[] {"containflex" + AreaSettingEnum.TOTAL_SUMMARY.getValue(),
                            "containflex" + AreaSettingEnum.DYNAMIC_SUMMARY.getValue()});
                } else {
                    // For non-statistics reports, only the dynamic-summary legend container stays
                    // visible, and every other area's container is hidden.
                    AreaSettingEnum[] areaSettingEnums = AreaSettingEnum.values();
                    for (AreaSettingEnum areaSettingEnum : areaSettingEnums) {
                        if (areaSettingEnum == AreaSettingEnum.DYNAMIC_SUMMARY) {
                            view.setVisible(Boolean.TRUE,
                                new String[] {"containflex" + areaSettingEnum.getValue()});
                        } else {
                            view.setVisible(Boolean.FALSE,
                                new String[] {"containflex" + areaSettingEnum.getValue()});
                        }
                    }

                }
                break;
            default:
                break;
        }
        //打开报表模板详情页时：若审核开关打开且当前记录的状态为待提交（B）时，工具栏「提交」页签需要显示
        if (RptSampleFormHelper.isView(view) && HRStringUtils.equals(rptTpl.getString("status"), "B")) {
            view.setVisible(Boolean.TRUE, "bar_submit");
        }
    }

    /**
     * Saves whatever the tab being left needs saved and returns whether that save succeeded. It
     * returns true when no operation ran, for example in view mode or for an unknown tab.
     */
    public static boolean leaveNowTab(String activeTab, SpreadModelParam spreadParam, String operateKey, OperateOption option) {
        IFormView view = spreadParam.getView();

        //先静默保存一下
        boolean canLeave = true;
        FormShowParameter formShowParameter = view.getFormShowParameter();
        OperationResult operationResult = null;
        switch (activeTab) {
            case "firstpage":
                // "saveBase" is "0" by default and becomes "1" when the copy flag or any of the
                // change flags for collect type, classification or cycle type is set. A null flag
                // counts as false.
                OperateOption operateOption = OperateOption.create();
                Boolean isCopy = (Boolean) formShowParameter.getCustomParam("iscopy");
                Boolean isChangeCollect = (Boolean) formShowParameter.getCustomParam("key_change_collecttype");
                Boolean isChangeClassify = (Boolean) formShowParameter.getCustomParam("key_change_rptclassify");
                Boolean isChangeCyc = (Boolean) formShowParameter.getCustomParam("key_change_iscyctype");
                operateOption.setVariableValue("saveBase", "0");
                if ((Objects.nonNull(isCopy) && isCopy) || (Objects.nonNull(isChangeCollect) && isChangeCollect) || (Objects.nonNull(isChangeClassify) && isChangeClassify) || (Objects.nonNull(isChangeCyc) && isChangeCyc)) {
                    operateOption.setVariableValue("saveBase", "1");
                }
                //已经提报的，下一步不需要保存修改了
                if (!RptSampleFormHelper.isView(view)) {
                    operationResult = view.invokeOperation("save", operateOption);
                    if (operationResult.isSuccess()) {
                        // After a successful save, only the collect-type and classification change
                        // flags are cleared. "iscopy" and "key_change_iscyctype" are left as they
                        // are.
                        view.getFormShowParameter().setCustomParam("key_change_collecttype", Boolean.FALSE);
                        view.getFormShowParameter().setCustomParam("key_change_rptclassify", Boolean.FALSE);
                        // Stores the updated custom params so later requests on this page read the
                        // cleared flags.
                        view.cacheFormShowParameter();  //将当前视图的FormShowParameter缓存起来

                    }
                }
                break;
            case "secondpage":
                // The modify button belongs only to the sample tab, so it is hidden whenever that
                // tab is left.
                view.setVisible(Boolean.FALSE, "rpt_modify");

                // Going back from the sample in view mode runs nothing, so canLeave stays true.
                // Going forward in view mode still reaches the else branch.
                if (RptSampleFormHelper.isView(view) && HRStringUtils.equals(operateKey, "prevstep")) {
                    //提报状态的记录查看样表不需要保存
                } else {
                    boolean isLockSample = (Boolean) view.getModel().getValue("islocksample");
                    IFormView sampleView = RptSampleFormHelper.getSampleView(view);
                    // On "nextstep", an unlocked sample is marked locked and its spread JSON is
                    // fetched through the sample view; a failed fetch unmarks it again. A sample
                    // that is already locked runs nothing. Any other key runs the save-only
                    // operation on the sample instead.
                    if (HRStringUtils.equals(operateKey, "nextstep")) {
                        //下一步时，先保存，然后锁住，并且不允许修改
                        if (!isLockSample) {
                            view.getModel().setValue("islocksample", "1");
                            operationResult = sampleView.invokeOperation(CallBackEnum.GET_SAMPLE_SPREADJSON.getM());
                            view.sendFormAction(sampleView);
                            if (operationResult.isSuccess()) {
                                view.showSuccessNotification(ResManager.loadKDString("保存成功。", "RptSampleFormHelper_2", "sihc-soehrr-business", new Object[0]));
                            } else {
                                view.getModel().setValue("islocksample", "0");
                            }
                        }
                    } else {
                        //保存按钮的时候，往主界面上同步一下spreadJson，同时锁住样表
                        operationResult = sampleView.invokeOperation(CallBackEnum.ONLY_SAVE_SAMPLE.getM());
                        view.sendFormAction(sampleView);
                    }
                }
                break;
            case "thirdpage":
                // The last tab performs a plain save when the page is editable.
                if (!RptSampleFormHelper.isView(view)) {
                    operationResult = view.invokeOperation("save");
                }
                break;
            default:
                break;
        }
        // A null result means no operation ran, so the default of true is kept.
        if (operationResult != null) {
            canLeave = operationResult.isSuccess();
        }
        return canLeave;
    }

    /**
     * 报表模板复制处理
     *
     * @param spreadParam           包含spread模型参数的对象。
     * @param pageNowSpreadJson     当前页面的Spread JSON数据。
     * @param isReloadSpreadControl 一个原子整数，用于控制是否重新加载spread控件。
     * @return 为了保证客户端和服务端spread数据完全一致，返回值服务端处理过后的spreadJsonStr
     */
    public static String copyRptTplHandler(SpreadModelParam spreadParam, String pageNowSpreadJson,
                                           AtomicInteger isReloadSpreadControl) {
        // Rewrites the copied template's old number into its new one in every version's sample
        // spread, in the main spread and in cached cells. It then renames the sheet and clears the
        // copy flag. It returns the compressed main spread that was written last.
        IFormView view = spreadParam.getView();
        // The show parameter's pk id is used to load the template being copied, and that
        // template's number is the text that gets replaced.
        Object oriRptTplId = ((BaseShowParameter) view.getFormShowParameter()).getPkId();
        DynamicObject rptTpl = view.getModel().getDataEntity(true);
        // 获取「版本」集合和编码信息
        DynamicObjectCollection versionEntry = rptTpl.getDynamicObjectCollection("entryentity");
        String rptTplNumber = rptTpl.getString("number");
        // 加载被复制的原报表模板
        DynamicObject oldRptTpl = RptTplService.getInstance().loadSingle(oriRptTplId);
        /* === 初始化spread ===*/
        // 初始化spreadJsonStr值
        String newSpreadJsonStr = pageNowSpreadJson;
        // 解压当前页面的spreadJson
        JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(pageNowSpreadJson);
        /* === 遍历spread===*/
        for (DynamicObject entry : versionEntry) {
            // 刷新样表中的报表编码
            String sampleJson = entry.getString("samplejson_tag");
            // Each version's sample JSON is decompressed, has its number replaced, is compressed
            // again and is stored back on the entry.
            JSONObject sampleJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(sampleJson);
            SpreadJsonHelper.refreshRptTplNumber(sampleJsonObject, rptTplNumber, oldRptTpl.getString("number"));
            String compressSampleSpreadJson = GzipTools.compressJson(sampleJsonObject.toJSONString());
            // Only the entry flagged "isnowedit" also pushes its refreshed sample to the parent
            // page.
            entry.set("samplejson_tag", compressSampleSpreadJson);

            // 获取是否是现在编辑的
            boolean isNowEdit = entry.getBoolean("isnowedit");
            // 如果是现在编辑的 需要进行spreadJson替换
            if (isNowEdit) {
                // 往主界面上同步一下spreadJson,用于之后做处理
                SoeHrrPageUtils.setSpreadJsonByPView(view, compressSampleSpreadJson);
            }
            // 刷新主页面的名称
            SpreadJsonHelper.refreshRptTplNumber(spreadJsonObject, rptTplNumber, oldRptTpl.getString("number"));
            // spreadJsonObject is one object shared across iterations, so every entry's "json_tag"
            // gets the same compressed main spread. When namedStyles is non-empty, the reload
            // counter goes up once per entry; for example, three entries add 3.
            JSONArray nameStyles = spreadJsonObject.getJSONArray("namedStyles");
            if (HRCollUtil.isNotEmpty(nameStyles)) {
                // 按新编码获取sheet数据
                JSONObject tarFirstSheet = SpreadJsonHelper.getSheetDataBySheetName(spreadJsonObject, rptTplNumber);
                // The sheet is looked up by the new number, which relies on the rename just above
                // having run first.
                FillTaskApplicationService.refreshParentName(rptTplNumber, nameStyles, tarFirstSheet);
                newSpreadJsonStr = GzipTools.compressJson(spreadJsonObject.toJSONString());
                // 标记需要重新加载spread控件
                if (null != isReloadSpreadControl) {
                    isReloadSpreadControl.incrementAndGet();
                }
            } else {
                newSpreadJsonStr = GzipTools.compressJson(spreadJsonObject.toJSONString());
            }
            entry.set("json_tag", newSpreadJsonStr);
            // The entry grid is refreshed, and the data-changed flag is cleared so that this
            // number rewrite does not count as a user edit.
            view.updateView("entryentity");
            view.getModel().setDataChanged(false);
        }

        /* === 处理缓存，缓存的单元格包含报表编码，需要替换为新编码 === */
        List<ReportCacheDto> cacheDtoList =
            spreadParam.getSheetManager().getInvoker().getCacheDtoList();
        // Cached cell DTOs still hold the old number, so they are rewritten to the new one before
        // the sheet cache is rebuilt.
        RepCacheService.ins().refreshCopyNumber(cacheDtoList, spreadParam, oldRptTpl, rptTplNumber);

        // 将配置信息和spreadJson的sheet名处理一遍
        spreadParam.getSheetManager().setSheetCache(view);
        // The sheet is renamed after the cache is rebuilt, so the configuration and spread sheet
        // names both use the new number.
        new SetSheetNameCommand(new String[] {rptTplNumber}).invokeMethod(spreadParam);

        // 模板复制之后，将自定义复制标记更改
        view.getFormShowParameter().setCustomParam("iscopy", false);
        // Stores the cleared copy flag, so later saves and tab arrivals no longer use copy
        // handling.
        view.cacheFormShowParameter();  //将当前视图的FormShowParameter缓存起来
        // If there are no version entries, this is the unchanged input string.
        return newSpreadJsonStr;
    }


    /**
     * 显示样表页面，并根据报表模板状态和相关信息调整页面内容。
     *
     * @param rptTplView 报表模板视图
     */
    public static void showSamplePage(IFormView rptTplView) {
        // Opens "soehrr_rptsample" inside the container of the same key and loads it with the
        // current version's sample spread.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_rptsample");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("soehrr_rptsample");
        // The page id is cached before the form is shown, so getSampleView can find this form and
        // arriveActiveTab can tell that it is already open.
        String pageId = parameter.getPageId();
        rptTplView.getPageCache().put("cache_spreadap_style", pageId);
        DynamicObject rptTpl = (DynamicObject) rptTplView.getModel().getDataEntity(true);
        DynamicObject currentEntry = RptTplService.getInstance().getCurrentEntry(rptTpl);

        String spreadJson = "";
        // With no current version entry, a fixed built-in compressed spread is used as the
        // starting sample.
        if (currentEntry == null) {
            spreadJson = "base64H4sIAAAAAAAAA6VUXY7TMBC+ysrPZZWWBUHe2LYrKrEUteUJocqNJ62pY0f2pD9b7Ql45B7cgNvAPRjbSbtRu7xQKY09P9/8fDM5sA1YJ41mKeveXPeuX7MO40qZ7WcHdmD5cmBNydKcKwcdtpLLlaIHR3rDlRQDjpylaCuovQZ7zQuZvbOW7xuFRLAc5Qb6XGWVoqPR93wni6oYRZXRjqXdJKlB+qbcf+IOYbjLQE1xr+CYQTAY7hC0CCYTrpfQRMoax/fABdhxWUMTcFY5NMUH6ZClX77SXcny1nArjkYvO8ytAJCOBzaZzR8UgsN5ZpSCDOdJcvPWa6g+ivecAVXrpuDvIJqsrK+o0hT4la8w862YmG285tY8gJ5ZLpXUSxJPUWbrmRmKU1ltm75RVaEvmOEKQmrjPJcZUCoisHMI7xlf+C4eWHL8c7GxB5YbnxzTxhZcXbVf3V65uyLi5MJK9kg/goWcVwo99x+NgEtQwevPz++/f/1gdWJ3UXNrxJ5EymRr36HAakClLkXWBk3W/whzhhggiIn/hVCQYx+UGmkBuzA4aMq2wAV648zUnbQNmyequyEdlr6Ih1raS0IMvcQVmcSqxxUSrRDQaFUK5wc0VkM8P6ulnKbIMWjo7p6cTfSJg3Kcb6/hFZp7sMu4NiOdGxfXobRSo7/7OCUvwU7lQ+jTVgqf7Btf3gr87lPmYVfXUgtfxaN3NxibcgoXV3UCjoBorl3rOxHFMcO2ZqTpw4NnDlF8yWFAfOB5hCi+5HAnaXFtSzQUEseLb1RC27Tu/hn4+GmHaxW1QdZDQqP0F9LgFm1ZBQAA";
        } else {
            spreadJson = currentEntry.getString("samplejson_tag");
        }

        // The spread is placed on the parent page and the template number is passed as a custom
        // param before the form is shown.
        SoeHrrPageUtils.setSpreadJsonByPView(rptTplView, spreadJson);
        parameter.setCustomParam("number", rptTplView.getModel().getValue("number"));
        rptTplView.showForm(parameter);
    }


    /**
     * Looks up the sample form by the page id that showSamplePage cached. Before that call the
     * cached id is absent.
     */
    public static IFormView getSampleView(IFormView rptTplView) {
        String samplePageId = (String) rptTplView.getPageCache().get("cache_spreadap_style");
        return rptTplView.getView(samplePageId);
    }

    /**
     * Opens the sample form first if it is not open yet. It then runs "rpt_modify" on the sample,
     * forwards its actions and marks the template as unlocked.
     */
    public static void unLockSampleByRpt(IFormView rptTplView) {
        IFormView sampleView = RptSampleFormHelper.getSampleView(rptTplView);
        if (null == sampleView) {
            RptSampleFormHelper.showSamplePage(rptTplView);
            sampleView = RptSampleFormHelper.getSampleView(rptTplView);
        }

        sampleView.invokeOperation("rpt_modify");
        rptTplView.sendFormAction(sampleView);
        rptTplView.getModel().setValue("islocksample", "0");
    }

    /**
     * Builds the toolbar command for the sample from the template's collect type and report type
     * plus its variables. Common variables (classification 0) come first, then those of the
     * template's classification. The template must have a report classification.
     */
    public static SampleToolbarGroupsCommand genSampleToolParam(DynamicObject rptTpl) {
        SpreadSetToolParam spreadSetToolParam = new SpreadSetToolParam();
        spreadSetToolParam.setCollectType(rptTpl.getString("collecttype"));
        DynamicObject reportClassify = rptTpl.getDynamicObject("reportclassify");
        boolean isCycRpt = reportClassify.getBoolean("iscycrpt");
        String rptType = rptTpl.getString("rpttype");
        spreadSetToolParam.setRptType(rptType);
        // 查询通用变量
        DynamicObject[] commonVars = RptTplVarService.getInstance().queryByClassify(0L);
        List<DynamicObject> vars = Arrays.stream(commonVars).collect(Collectors.toList());
        // 非周期报表不提供该通用变量
        if (!isCycRpt) {
            // Non-cyclic reports drop one common variable identified by a fixed id. For example, 5
            // common and 3 classification variables give 4 + 3 = 7.
            vars.removeIf(va -> va.getLong("id") == 1930583106167799808L);
        }
        // 查询分类下变量
        DynamicObject[] classifyVars =
            RptTplVarService.getInstance().queryByClassify((Long) reportClassify.getPkValue());
        vars.addAll(Arrays.asList(classifyVars));
        spreadSetToolParam.setReportVar(vars.toArray(new DynamicObject[0]));
        return new SampleToolbarGroupsCommand(spreadSetToolParam);
    }

    /**
     * Fills the "legend" container with one colour-swatch panel per configured area. Extension
     * areas are included only when the classification allows extensions.
     */
    public static void loadLegend(IFormView view, DynamicObject rptClassify) {

        // The flag is stored before the checks below, so it is set even when nothing is added.
        view.getPageCache().put("legend", "true");
        Container legendFlex = view.getControl("legend");
        // 使用Java代码创建动态的FlexPanelAp控件
        List<FlexPanelAp> dynamicFlexs = RptSampleFormHelper.createDynamicFlex(SoehrrExtServiceManager.isAllowExtend(rptClassify));

        // 检查非空条件，确保legendFlex和dynamicFlexs都不为null
        if (legendFlex == null || dynamicFlexs == null || dynamicFlexs.isEmpty()) {
            return;
        }

        // 将dynamicFlexs中的每个FlexPanelAp转换成Map<String, Object>
        List<Map<String, Object>> createControls =
            dynamicFlexs.stream().map(FlexPanelAp::createControl).collect(Collectors.toList());

        // 批量添加控件到legendFlex
        legendFlex.addControls(createControls);

    }

    /**
     * Same as loadLegend, but for fill tasks. Extension areas are always included, and the
     * total-summary label uses different text.
     */
    public static void loadLegend4FillTask(IFormView view) {

        view.getPageCache().put("legend", "true");
        Container legendFlex = view.getControl("legend");
        // 使用Java代码创建动态的FlexPanelAp控件
        List<FlexPanelAp> dynamicFlexs = RptSampleFormHelper.createDynamicFlex4FillTask();

        // 检查非空条件，确保legendFlex和dynamicFlexs都不为null
        if (legendFlex == null || dynamicFlexs == null || dynamicFlexs.isEmpty()) {
            return;
        }

        // 将dynamicFlexs中的每个FlexPanelAp转换成Map<String, Object>
        List<Map<String, Object>> createControls =
                dynamicFlexs.stream().map(FlexPanelAp::createControl).collect(Collectors.toList());

        // 批量添加控件到legendFlex
        legendFlex.addControls(createControls);

    }

    /**
     * With audit on, status "A" gives false and every other status gives true, whatever the show
     * status is. With audit off, only a VIEW show status gives true. For example, audit on with
     * status "B" gives true.
     */
    public static boolean isView(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        boolean audit = HRBaseDataConfigUtil.getAudit(view.getEntityId());

        if (audit || formShowParameter.getStatus() == OperationStatus.VIEW) {
            if (audit && HRStringUtils.equals((String) view.getModel().getValue("status"), "A")) {
                return false;
            } else {
                return true;
            }

        }
        return false;
    }


    /**
     * Returns null when no area configuration exists, and callers then add nothing. Panels follow
     * enum declaration order, and areas with no configuration are skipped because createFlex
     * returns null for them.
     */
    private static List<FlexPanelAp> createDynamicFlex(boolean loadExtArea) {
        Map<AreaSettingEnum, RptAreaConf> rptAreaConf = SOEHRRServiceHelper.initRptAreaConf();
        if (HRMapUtils.isEmpty(rptAreaConf)) {
            return null;
        }

        List<FlexPanelAp> legendItems = Lists.newArrayListWithExpectedSize(rptAreaConf.size());
        AreaSettingEnum[] areaSettingEnums = AreaSettingEnum.values();
        for (AreaSettingEnum settingEnum : areaSettingEnums) {
            RptAreaConf areaConf = rptAreaConf.get(settingEnum);
            // Extension areas are recognised only by enum constant names that start with "EXT".
            if (!loadExtArea && settingEnum.toString().startsWith("EXT")) {
                continue;
            }
            // The CLEAR and SYS_AUTO_NUM areas never get a legend entry.
            if (settingEnum == AreaSettingEnum.CLEAR || AreaSettingEnum.SYS_AUTO_NUM == settingEnum) {
                continue;
            }

            FlexPanelAp legendItem = createFlex(settingEnum, areaConf);
            if (Objects.nonNull(legendItem)) {
                legendItems.add(legendItem);
            }
        }
        return legendItems;

    }

    /**
     * The same filtering as createDynamicFlex, except that extension areas are never skipped.
     */
    private static List<FlexPanelAp> createDynamicFlex4FillTask() {
        Map<AreaSettingEnum, RptAreaConf> rptAreaConf = SOEHRRServiceHelper.initRptAreaConf();
        if (HRMapUtils.isEmpty(rptAreaConf)) {
            return null;
        }

        List<FlexPanelAp> legendItems = Lists.newArrayListWithExpectedSize(rptAreaConf.size());
        AreaSettingEnum[] areaSettingEnums = AreaSettingEnum.values();
        for (AreaSettingEnum settingEnum : areaSettingEnums) {
            RptAreaConf areaConf = rptAreaConf.get(settingEnum);
            if (settingEnum == AreaSettingEnum.CLEAR || AreaSettingEnum.SYS_AUTO_NUM == settingEnum) {
                continue;
            }

            FlexPanelAp legendItem = createFlex4FillTask(settingEnum, areaConf);
            if (Objects.nonNull(legendItem)) {
                legendItems.add(legendItem);
            }
        }
        return legendItems;

    }


    /**
     * Builds one legend entry: a container keyed "containflex" plus the area value, holding a 16px
     * swatch coloured with the area's background colour and a name label. The container key is
     * what arriveActiveTab shows and hides. A missing configuration gives null.
     */
    private static FlexPanelAp createFlex(AreaSettingEnum settingEnum, RptAreaConf areaConf) {
        if (Objects.isNull(areaConf)) {
            return null;
        }
        // 创建一个FlexPanelAp容器，用于包含colorFlex和labelAp
        FlexPanelAp containFlex = new FlexPanelAp();
        containFlex.setKey("containflex" + settingEnum.getValue());
        containFlex.setGrow(0);
        containFlex.setShrink(0);
        containFlex.setJustifyContent("space-around");
        Margin flexMargin = new Margin();
        flexMargin.setTop("10px");
        flexMargin.setBottom("10px");
        Style flexStyle = new Style();
        flexStyle.setMargin(flexMargin);
        containFlex.setStyle(flexStyle);

        // 创建colorFlex对象
        FlexPanelAp colorFlex = new FlexPanelAp();
        colorFlex.setKey("colorflex" + settingEnum.getValue());
        colorFlex.setAlignItems("center"); // 设置对齐方式
        colorFlex.setWidth(new LocaleString("16px"));
        colorFlex.setHeight(new LocaleString("16px"));
        colorFlex.setGrow(0);
        colorFlex.setShrink(0);
        colorFlex.setBackColor(areaConf.getBakColor());
        colorFlex.setForeColor(areaConf.getBakColor());
        Margin colorFlexMargin = new Margin();
        colorFlexMargin.setTop("2px");
        Style colorFlexStyle = new Style();
        colorFlexStyle.setMargin(colorFlexMargin);
        colorFlex.setStyle(colorFlexStyle);

        // 创建LabelAp对象
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("areanamelabel" + settingEnum.getValue());
        // The total-summary area uses fixed localised text instead of its configured name.
        if (settingEnum == AreaSettingEnum.TOTAL_SUMMARY) {
            labelAp.setName(new LocaleString(new MultiLangEnumBridge("计算区或罗列汇总区",
                    "RptSampleFormHelper_0", "sihc-soehrr-business").loadKDString()));
        } else {
            labelAp.setName(new LocaleString(areaConf.getName().getLocaleValue()));
        }
        labelAp.setForeColor("#212121");
        labelAp.setFontSize(14);

        Margin margin = new Margin();
        margin.setRight("24px");
        margin.setLeft("8px");
        Style labelStyle = new Style();
        labelStyle.setMargin(margin);
        labelAp.setStyle(labelStyle);

        // 将colorFlex和labelAp添加到containFlex中
        containFlex.getItems().add(colorFlex);
        containFlex.getItems().add(labelAp);

        // 返回容器对象
        return containFlex;
    }

    /**
     * Builds the same panel layout as createFlex. Only the total-summary label text differs, and
     * it uses the same resource id "RptSampleFormHelper_0" with different default text.
     */
    private static FlexPanelAp createFlex4FillTask(AreaSettingEnum settingEnum, RptAreaConf areaConf) {
        if (Objects.isNull(areaConf)) {
            return null;
        }
        // 创建一个FlexPanelAp容器，用于包含colorFlex和labelAp
        FlexPanelAp containFlex = new FlexPanelAp();
        containFlex.setKey("containflex" + settingEnum.getValue());
        containFlex.setGrow(0);
        containFlex.setShrink(0);
        containFlex.setJustifyContent("space-around");
        Margin flexMargin = new Margin();
        flexMargin.setTop("10px");
        flexMargin.setBottom("10px");
        Style flexStyle = new Style();
        flexStyle.setMargin(flexMargin);
        containFlex.setStyle(flexStyle);

        // 创建colorFlex对象
        FlexPanelAp colorFlex = new FlexPanelAp();
        colorFlex.setKey("colorflex" + settingEnum.getValue());
        colorFlex.setAlignItems("center"); // 设置对齐方式
        colorFlex.setWidth(new LocaleString("16px"));
        colorFlex.setHeight(new LocaleString("16px"));
        colorFlex.setGrow(0);
        colorFlex.setShrink(0);
        colorFlex.setBackColor(areaConf.getBakColor());
        colorFlex.setForeColor(areaConf.getBakColor());
        Margin colorFlexMargin = new Margin();
        colorFlexMargin.setTop("2px");
        Style colorFlexStyle = new Style();
        colorFlexStyle.setMargin(colorFlexMargin);
        colorFlex.setStyle(colorFlexStyle);

        // 创建LabelAp对象
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("areanamelabel" + settingEnum.getValue());
        if (settingEnum == AreaSettingEnum.TOTAL_SUMMARY) {
            labelAp.setName(new LocaleString(new MultiLangEnumBridge("计算区",
                    "RptSampleFormHelper_0", "sihc-soehrr-business").loadKDString()));
        } else {
            labelAp.setName(new LocaleString(areaConf.getName().getLocaleValue()));
        }
        labelAp.setForeColor("#212121");
        labelAp.setFontSize(14);

        Margin margin = new Margin();
        margin.setRight("24px");
        margin.setLeft("8px");
        Style labelStyle = new Style();
        labelStyle.setMargin(margin);
        labelAp.setStyle(labelStyle);

        // 将colorFlex和labelAp添加到containFlex中
        containFlex.getItems().add(colorFlex);
        containFlex.getItems().add(labelAp);

        // 返回容器对象
        return containFlex;
    }


    /**
     * Returns true for a null or empty number. Otherwise it returns true exactly when the number
     * contains Chinese or calculator characters, and in that case shows a tip on the "number"
     * field when a view is given.
     */
    public static boolean validateNumber(String newNumber, IFormView view) {
        if (HRStringUtils.isEmpty(newNumber)) {
            return true;
        }
        boolean hasChinese = SoeHrrPageUtils.hasChinese(newNumber);
        LOG.info("RptSampleFormHelper.validateNumber start newNumber={}", newNumber);
        boolean hasCalculator = SoeHrrPageUtils.hasCalculator(newNumber);
        if (hasCalculator || hasChinese) {
            LOG.info("RptSampleFormHelper.validateNumber end hasCalculator is true");
            if (view != null) {
                // The tip is tied to the "number" field, and its delete rule uses action
                // "isChange" on that same field.
                FieldTip tip = new FieldTip();
                tip.setFieldKey("number");
                tip.setTip(ResManager.loadKDString("值不能包含中文及特殊字符", "RptSampleFormHelper_3", "sihc-soehrr-business", new Object[0]));
                DeleteRule deleteRule = new DeleteRule();
                deleteRule.setAction("isChange");
                deleteRule.setFields(Collections.singletonList("number"));
                tip.setDeleteRule(deleteRule);
                view.showFieldTip(tip);
            }

        }
        // Logged for both outcomes, but only hasCalculator is recorded, not hasChinese.
        LOG.info("RptSampleFormHelper.validateNumber end hasCalculator={}", hasCalculator);
        return hasCalculator || hasChinese;
    }


    /**
     * Shows the modify button on the sample tab whether locking or unlocking. It then locks or
     * unlocks every spreadsheet toolbar item. Submit ends up visible only on the third tab with
     * audit switched on, and is hidden otherwise.
     */
    public static void lockOrUnLockPage(SpreadModelParam spreadModelParam, boolean lock, String operateKey) {
        //解锁之后，自定义按钮也需要再次显示
        IFormView view = spreadModelParam.getView();
        String nowTab = (String) view.getPageCache().get("cache_tab_name");
        if (HRStringUtils.equals(nowTab, "secondpage")) {
            view.setVisible(Boolean.TRUE, "rpt_modify");
        }

        SpreadClientInvoker.invokeLockAllToolbarItems(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey(), lock);
        //报表样式配置tab特殊处理一下提交
        spreadModelParam.getView().setVisible(HRStringUtils.equals(nowTab, "thirdpage")
            && HRBaseDataConfigUtil.getAudit(view.getEntityId()), new String[] {"bar_submit"});
    }


    /**
     * Variables saved for this template id and version entry take priority. When there are none,
     * they are parsed from the sample spread. If both are empty, the sheet manager's caches are
     * left untouched.
     */
    public static void loadVarsByRptTpl(SpreadModelParam spreadParam, JSONObject spreadJsonObject, DynamicObject rptTpl, long entryId, boolean isQuery) {
        List<RepRuntimeVar> runtimeVars =
            RptTplVarService.getInstance().queryDtoByRepConfId(rptTpl.getLong("id"), entryId);
        SheetManager sheetManager = spreadParam.getSheetManager();
        if (HRCollUtil.isEmpty(runtimeVars)) {
            runtimeVars = RptTplVarService.getInstance()
                .parseSampleVar(sheetManager, spreadJsonObject, rptTpl);

        }
        if (HRCollUtil.isNotEmpty(runtimeVars)) {
            // The old cache is cleared before the new list is set, so stale entries do not remain.
            // setSheetCache runs last so it is built from the new list.
            sheetManager.clearAllCache();
            sheetManager.getInvoker().setCacheDtoList(runtimeVars);
            sheetManager.setSheetCache(spreadParam.getView());
        }
    }

    /**
     * 根据报表类型控制集合类型字段的显示，集合类型明细字段只有在非统计型时才显示
     *
     * @param formView 表单视图
     * @param rptType  报表类型
     */
    public static void showCollectType(IFormView formView, String rptType) {
        // Statistics reports edit "collecttype" directly. Other types show "collecttypedet"
        // instead, filled from "collecttype" and made required.
        boolean isStatistics = HRStringUtils.equals(rptType, RptTypeEnum.STATISTICS.getType());
        //集合类型可用状态，只有在统计型时为true
        formView.setEnable(Boolean.valueOf(isStatistics), "collecttype");
        //集合类型字段，只有在统计型时才显示
        formView.setVisible(isStatistics, "collecttype");
        //集合类型明细字段，只有非统计型时才显示
        formView.setVisible(!isStatistics, "collecttypedet");
        ComboEdit collectTypeDet = formView.getControl("collecttypedet");

        if (!isStatistics) {
            //如果是非统计型将集合类型字段赋值到明细字段，并设置为必填
            formView.getModel().setValue("collecttypedet", formView.getModel().getValue("collecttype"));
            collectTypeDet.setMustInput(true);
            formView.getModel().setDataChanged(false);
        } else {
            collectTypeDet.setMustInput(false);
        }
        //如果明细字段为空，默认为集合类型的值
        Object detCollType = formView.getModel().getValue("collecttypedet");
        // When the detail field is still null in either branch, it falls back to the main collect
        // type, again without marking the form as changed.
        if (Objects.isNull(detCollType)) {
            formView.getModel().setValue("collecttypedet", formView.getModel().getValue("collecttype"));
            formView.getModel().setDataChanged(false);
        }
    }
}
