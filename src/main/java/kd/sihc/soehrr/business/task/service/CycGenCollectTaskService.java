/*
 * Sends notifications for the fill tasks that a cyclic collect task has just generated, and
 * records any failure as an error message on the EnableCollectTask instead of throwing. sendMsg
 * loads the fill tasks and resolves the message template, first from the cyclic task and then for
 * the issuing unit. It then calls checkFillUnitHasNotifier for each fill task. That method appends
 * a (fill task, employees) pair to a shared list and returns a quoted unit name whenever it finds
 * no usable notifier. generateObject turns the template and that list into a MessageTemplateDO
 * with channel flags, titles and contents. generationMessage expands it into per-channel
 * MessageContentDO items, which are sent in one batch.
 */
package kd.sihc.soehrr.business.task.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.service.bakcadre.BakEmployeeApplicationService;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.application.MsgSendService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.entity.cyccollecttask.EnableCollectTask;
import kd.sihc.soehrr.common.entity.cyccollecttask.MessageTemplateDO;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 描述：周期新增自动新增任务服务
 * </p>
 *
 */
public class CycGenCollectTaskService {

    private static final Log LOG = LogFactory.getLog(CycGenCollectTaskService.class);

    private final FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();

    /**
     * Employee helper used to reload the filtered notifiers with only id and person.
     */
    private final HRBaseServiceHelper EMPLOYEE = HRBaseServiceHelper.create("hrpi_employee");

    /**
     * Admin-org helper read only for the enable flag of a fill task's execution unit.
     */
    private HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghrf7");

    private final MsgSendService msgSendService = MsgSendService.getInstance();

    private final FillUnitPalnQueryService fillUnitPalnQueryService = new FillUnitPalnQueryService();

    /**
     * 0: Email发送消息渠道
     */
    private static final String EMAILSENDCHANNEL = "0";
    /**
     * 1: 短信发送消息渠道
     */
    private static final String SMSSENDCHANNEL = "1";
    /**
     * 2: 系统消息发送渠道
     */
    private static final String SYSSENDCHANNEL = "2";

    /**
     * <p>
     * 描述：发送消息
     * </p>
     *
     * @param collectTaskInfo    主体信息
     */
    public void sendMsg(DynamicObject collectTaskInfo, EnableCollectTask enableCollectTask) {
        // 预先查询所有的填报任务
        DynamicObject[] fillTaskInfoList = fillTaskQueryService.queryALlFillTasksNoDt(collectTaskInfo.getLong("id"));
        // A null task array returns silently without setting an error message; an empty array
        // continues with an empty receiver list.
        if (fillTaskInfoList == null) {
            return;
        }
        // 取得消息模板
        DynamicObject cycTaskInfo = enableCollectTask.getCycCollectTask();
        DynamicObject msgTmp = cycTaskInfo.getDynamicObject("msgtemplate");
        // When the cyclic task has no template, this sets the same error text as a failed
        // issuing-unit lookup.
        if (HRObjectUtils.isEmpty(msgTmp)) {
            LOG.warn("CycGenCollectTaskService.sendMsg msgTmp is empty");
            enableCollectTask.setErrorMsg(ResManager.loadKDString("生成成功，消息发送失败：未找到有效的消息模板。",
                    "CycGenCollectTaskService_0", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }
        Long msgTemId = msgTmp.getLong("id");
        // 按下发单位查询消息模板
        DynamicObject queryMsgTem = MsgTemplateQueryService.selectMsgTemplate(msgTemId, collectTaskInfo.getDynamicObject(
                "disunit").getLong("id"));
        // The template must also resolve for the task's disunit; if it does not, nothing is sent.
        if (null == queryMsgTem) {
            LOG.warn("CycGenCollectTaskService.sendMsg queryMsgTem is empty");
            enableCollectTask.setErrorMsg(ResManager.loadKDString("生成成功，消息发送失败：未找到有效的消息模板。",
                    "CycGenCollectTaskService_0", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }
        // 查询周期性填报任务指定的消息通知人
        Map<Long, DynamicObject> planCollect = fillUnitPalnQueryService.getConfigMsgNotifier(collectTaskInfo);

        // 根据填报单位查询消息指定人，校验指定的消息通知人是否有效
        StringBuilder tips = new StringBuilder();
        // 填报任务对应要发送的员工信息
        List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMapEmployee =
                Lists.newArrayListWithExpectedSize(fillTaskInfoList.length);
        // Each call may append one pair to fillTaskMapEmployee, so this shared list ends up
        // holding only the tasks that have valid notifiers.
        for (DynamicObject fillTask : fillTaskInfoList) {
            String errorMsg = checkFillUnitHasNotifier(fillTask, planCollect, fillTaskMapEmployee);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                tips.append(errorMsg);
            }
        }

        // 构建消息模板
        MessageTemplateDO messageTemplateDO = generateObject(queryMsgTem, fillTaskMapEmployee);
        // 生成消息
        List<MessageContentDO> messageContentDOList = generationMessage(collectTaskInfo, messageTemplateDO, msgTmp);
        // The error text is set, but messages are still built and sent for the units that did have
        // notifiers.
        if (tips.length() > 0) {
            // 去掉末尾的分隔符
            String result = tips.substring(0, tips.length() - msgSendService.getSplit().length());
            result = String.format(Locale.ROOT,
                    ResManager.loadKDString("生成成功，消息发送失败：填报单位%s未找到有效的消息通知人。", "CycGenCollectTaskService_4",
                            "sihc-soehrr-formplugin", new Object[0]), result);
            LOG.info("CycGenCollectTaskService.filterEmployeeBusinessstatus result = {}", result);
            enableCollectTask.setErrorMsg(result);
        }
        // 发送消息
        if (HRCollUtil.isNotEmpty(messageContentDOList)) {
            // One batch call sends the messages for every channel and every fill task.
            ReminderMessageService.batchSendMessage(messageContentDOList);
        }
        return;
    }

    /**
     * <p>
     * 描述：校验填报单位是否配置消息接收人
     * </p>
     *
     * @param fillTask       填报任务
     * @param planCollect    周期性填报任务设置
     * @param fillTaskMapEmployee 填报任务对应要发送的员工信息
     * @return 未找到有效消息通知人的填报单位提示，否则为空串
     */
    private String checkFillUnitHasNotifier(DynamicObject fillTask, Map<Long, DynamicObject> planCollect,
                                            List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMapEmployee) {
        // Without plan configuration, or without an exe unit or a plan entry for that unit, the
        // task is skipped silently: it gets no pair and no tip.
        if (planCollect == null || planCollect.isEmpty()) {
            LOG.info("CycGenCollectTaskService.checkFillUnitHasNotifier planCollect is empty");
            return "";
        }
        // 取到填报单位
        DynamicObject fillTaskExeUnit = fillTask.getDynamicObject("exeunit");
        if (HRObjectUtils.isEmpty(fillTaskExeUnit)) {
            LOG.info("CycGenCollectTaskService.checkFillUnitHasNotifier fillTaskExeUnit is empty");
            return "";
        }
        long fillTaskExeUnitId = fillTaskExeUnit.getLong("id");
        // 按填报单位取周期性填报任务的配置
        DynamicObject fillUnitPlanEntry = planCollect.get(fillTaskExeUnitId);
        if (HRObjectUtils.isEmpty(fillUnitPlanEntry)) {
            LOG.info("CycGenCollectTaskService.checkFillUnitHasNotifier fillUnitPlanEntry is empty");
            return "";
        }
        DynamicObjectCollection msgNotifiers = fillUnitPlanEntry.getDynamicObjectCollection(
                "msgnotifier");

        // 根据配置的消息人员类型，提取符合要求的人员，添加至消息通知人字段msgnotifier上
        String appId = AppMetadataCache.getAppInfo("soehrr").getId();
        // Role-derived employees are appended to the plan entry's own msgnotifier collection, so
        // the emptiness check and the id list below count them.
        List<DynamicObject> employeeByRoles = fillUnitPalnQueryService.getMsgNotifiersByPlan(fillUnitPlanEntry, appId);
        for (DynamicObject employeeByRole : employeeByRoles) {
            DynamicObject msgNotifier = msgNotifiers.addNew();
            msgNotifier.set("fbasedataid", employeeByRole);
        }

        String left = ResManager.loadKDString("“", "CycGenCollectTaskService_1",
                "sihc-soehrr-formplugin", new Object[0]);
        String right = ResManager.loadKDString("”", "CycGenCollectTaskService_2",
                "sihc-soehrr-formplugin", new Object[0]);
        String split = msgSendService.getSplit();
        StringBuilder orgNameResult = new StringBuilder();
        DynamicObject adminOrg = queryAdminOrgIsEnable(fillTaskExeUnit.getLong("id"));
        // 消息通知人为空或行政组织未启用时，返回提示
        if (msgNotifiers.isEmpty() || !HRStringUtils.equals(adminOrg.getString("enable"), "1")) {
            return orgNameResult.append(left).append(fillTaskExeUnit.getString("name"))
                    .append(right).append(split).toString();
        }

        // 按人员状态过滤消息通知人
        List<Long> employeeIds = msgNotifiers.stream().map(msgNotifier -> msgNotifier
                .getLong("fbasedataid_id")).collect(Collectors.toList());
        // Notifiers are filtered by the employee application service; if none remain, the unit is
        // reported like one that has no notifiers.
        List<DynamicObject> employees = ServiceFactory.getService(BakEmployeeApplicationService.class).
                filterEmployee(null, employeeIds);
        if (HRCollUtil.isEmpty(employees) || !HRStringUtils.equals(adminOrg.getString("enable"), "1")) {
            return orgNameResult.append(left).append(fillTaskExeUnit.getString("name"))
                    .append(right).append(split).toString();
        }
        // Collected into a set, so an employee listed both directly and through a role is queried
        // only once.
        Set<Long> empIds = employees.stream().map(emp -> emp.getLong("id")).collect(Collectors.toSet());
        // 查询过滤后的员工信息
        DynamicObject[] queryEmployees = EMPLOYEE.query("id,person,name", new QFilter("id", "in", empIds).toArray());

        // 记录填报任务对应的消息通知人
        fillTaskMapEmployee.add(Pair.of(fillTask, Arrays.asList(queryEmployees)));

        if (orgNameResult.length() > 0) {
            return orgNameResult.toString();
        }
        LOG.info("CycGenCollectTaskService.checkFillUnitHasNotifier end is empty");
        return "";
    }

    /**
     * <p>
     * 描述：构造对象消息通知人和消息模板
     * </p>
     *
     * @param collectTask 填报任务主体信息
     * @param messageTemplateDO 消息模板
     * @param msgTmp 基础消息模板对象
     * @return 待发送的消息
     */
    private List<MessageContentDO> generationMessage(DynamicObject collectTask,
                                                     MessageTemplateDO messageTemplateDO, DynamicObject msgTmp) {
        List<MessageContentDO> messageContentDOList = Lists.newArrayListWithExpectedSize(10);
        // A null template yields an empty list, so sendMsg skips the batch send.
        if (null == messageTemplateDO) {
            LOG.error("CycGenCollectTaskService.generationMessage messageTemplateDO is null");
            return messageContentDOList;
        }
        String emailTemplate = messageTemplateDO.getEmailContent();
        String smsTemplate = messageTemplateDO.getSmsContent();
        String sysTemplate = messageTemplateDO.getSystemContent();
        String emailTitle = messageTemplateDO.getEmailTitle();
        String smsTitle = messageTemplateDO.getSmsTitle();
        String sysTitle = messageTemplateDO.getSystemTitle();
        // 发送渠道
        boolean email = messageTemplateDO.getEMAIL();
        boolean sms = messageTemplateDO.getSMS();
        boolean sys = messageTemplateDO.getSYS();
        // 填报任务及其消息接收人
        List<Pair<DynamicObject, List<DynamicObject>>> fillTaskPairs = messageTemplateDO.getReceiverInfo();
        List<DynamicObject> allEmployees = Lists.newArrayListWithExpectedSize(10);
        // Receivers of all fill tasks are merged into one list for a single contact lookup; the
        // same employee may appear under several tasks.
        for (Pair<DynamicObject, List<DynamicObject>> queryEmployee : fillTaskPairs) {
            allEmployees.addAll(queryEmployee.getRight());
        }
        // 待发送人员的主联系人信息
        Map<Long, DynamicObject> perContactDict = msgSendService.getPerContactInfoMap(allEmployees);
        // An empty contact map passes null rather than an empty set to getPerSysIdMap.
        Set<Long> empIdSet = MapUtils.isNotEmpty(perContactDict) ? perContactDict.keySet() : null;
        // 人员对应用户关系
        Map<Long, Long> perSysIdMap = msgSendService.getPerSysIdMap(empIdSet);
        // 已经查询出待发送的消息模板和消息通知人，根据不同渠道封装消息模板
        if (email) {
            ITempManageParser emailMessageParser = new EmailMessageImpl();
            msgSendService.setSendMessageListInfo(emailMessageParser, fillTaskPairs, null, perContactDict,
                    messageContentDOList, emailTemplate, MessageChannels.EMAIL, collectTask, msgTmp, null, emailTitle);
        }
        if (sms) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            msgSendService.setSendMessageListInfo(otherMessageParser, fillTaskPairs, null, perContactDict,
                    messageContentDOList, smsTemplate, MessageChannels.SMS, collectTask, msgTmp, null, smsTitle);
        }
        if (sys) {
            ITempManageParser otherMessageParser = new OtherMessageImpl();
            msgSendService.setSendMessageListInfo(otherMessageParser, fillTaskPairs, perSysIdMap, perContactDict,
                    messageContentDOList, sysTemplate, MessageChannels.MC, collectTask, msgTmp, null, sysTitle);
        }
        // 多渠道
        Map<String, DynamicObject> dyChannelContentMap = messageTemplateDO.getDyChannelContentMap();
        // Every dynamic channel entry adds another batch of messages, using its own dytemplate
        // content, its dytheme title and a null fixed channel.
        if (MapUtils.isNotEmpty(dyChannelContentMap)) {
            for (Map.Entry<String, DynamicObject> entry : dyChannelContentMap.entrySet()) {
                DynamicObject channelContent = entry.getValue();
                ITempManageParser otherMessageParser = new OtherMessageImpl();
                msgSendService.setSendMessageListInfo(otherMessageParser, fillTaskPairs, perSysIdMap, perContactDict,
                        messageContentDOList, channelContent.getString("dytemplate"), null,
                        collectTask, msgTmp, channelContent, channelContent.getString("dytheme"));
            }
        }
        return messageContentDOList;
    }

    /**
     * 【功能】：查询行政组织信息
     *
     * select enable from haos_adminorghrf7 where id = adminOrgId;
     *
     * @return 行政组织的启用状态
     */
    public DynamicObject queryAdminOrgIsEnable(Long adminOrgId) {
        // Returns the single admin-org row holding only the enable field, matched by id.
        return this.adminOrgHelper.queryOne("enable", new QFilter[]{new QFilter("id", "=", adminOrgId)});
    }

    /**
     * <p>
     * 描述：编辑消息模板对象
     * </p>
     *
     * @param msgTem    消息模板
     * @param fillTaskMapEmployee 填报任务对应要发送的员工信息
     * @return 消息模板对象
     */
    public MessageTemplateDO generateObject(DynamicObject msgTem, List<Pair<DynamicObject, List<DynamicObject>>> fillTaskMapEmployee) {
        MessageTemplateDO messageTemplateDO = new MessageTemplateDO();
        // 标题
        String emailTitle = msgTem.getString("emailtheme");
        String smsTitle = msgTem.getString("themesms");
        String sysTitle = msgTem.getString("themesys");
        // 通知人信息
        messageTemplateDO.setReceiverInfo(fillTaskMapEmployee);
        // 消息内容
        QFilter idQF = new QFilter("id", "=", msgTem.getLong("id"));
        // The email body comes from the soebs biz service rather than from msgTem, and only the
        // first returned row is used.
        DynamicObject[] result = (DynamicObject[]) HRMServiceHelper.invokeBizService(
                "sihc", "soebs",
                "IEvalMsgTempService", "getMsgTemps",
                new Object[]{idQF});
        // If the service finds no row, the email content stays null and no dynamic channel map is
        // set.
        String emailTemplate = result.length > 0 ? result[0].getString("emailrichtext_tag") : null;
        String smsTemplate = msgTem.getString("smstemplate");
        String sysTemplate = msgTem.getString("systemplate");
        // 发送渠道
        String sendChannel = msgTem.getString("sendchannel");
        // The value is wrapped in commas so that only whole codes match: for "0,2", email and
        // system are true and SMS is false, and a code such as "12" would not match "1". A null
        // sendchannel becomes ",null," and enables no channel.
        boolean email = ("," + sendChannel + ",").contains("," + EMAILSENDCHANNEL + ",");
        boolean sms = ("," + sendChannel + ",").contains("," + SMSSENDCHANNEL + ",");
        boolean sys = ("," + sendChannel + ",").contains("," + SYSSENDCHANNEL + ",");
        // 放入
        messageTemplateDO.setEMAIL(email);
        messageTemplateDO.setSMS(sms);
        messageTemplateDO.setSYS(sys);
        messageTemplateDO.setEmailTitle(emailTitle);
        messageTemplateDO.setSmsTitle(smsTitle);
        messageTemplateDO.setSystemTitle(sysTitle);
        messageTemplateDO.setEmailContent(emailTemplate);
        messageTemplateDO.setSmsContent(smsTemplate);
        messageTemplateDO.setSystemContent(sysTemplate);
        // The use scene id and template number are carried over unchanged from the issuing-unit
        // template.
        messageTemplateDO.setUsesceneId(msgTem.getLong("usescene.id"));
        messageTemplateDO.setTempNumber(msgTem.getString("number"));
        if (result.length > 0) {
            // Dynamic channel contents are derived from the same first service row that supplied
            // the email body.
            Map<String, DynamicObject> dyChannelContentMap = (Map<String, DynamicObject>) HRMServiceHelper
                    .invokeBizService("sihc", "soebs",
                            "IEvalMsgTempService", "getDyChannelContentMap",
                            new Object[]{result[0]});
            messageTemplateDO.setDyChannelContentMap(dyChannelContentMap);
        }
        return messageTemplateDO;
    }
}
