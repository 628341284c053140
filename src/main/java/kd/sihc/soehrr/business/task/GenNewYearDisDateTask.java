/*
 * Copies last year's validity-period rows forward into the target year for every record loaded
 * through cycCollService, moving each of the four date fields one year later. All the records are
 * then saved back in one call. The target year is the "year" parameter, or the current year if
 * that parameter is empty. A record that already has rows for the target year is skipped, so
 * rerunning for the same year adds nothing. A record with no previous-year rows also gets nothing
 * new.
 */
package kd.sihc.soehrr.business.task;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * @Description 每自然年生成一条新的年度有效期
 */
public class GenNewYearDisDateTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(GenNewYearDisDateTask.class);
    /**
     * Loads every record at the start and saves them all back at the end.
     */
    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        String yearStr = (String) param.get("year");
        int year;
        // An absent or empty "year" means the current year. Any other value must be an integer
        // string, or parseInt throws before anything is saved.
        if (HRStringUtils.isEmpty(yearStr)) {
            year = HRDateTimeUtils.getYear(new Date());
        } else {
            year = Integer.parseInt(yearStr);
        }
        int preYear = year - 1;
        LOG.info("GenNewYearDisDateTask.execute year = {}, preYear = {}", year, preYear);
        DynamicObject[] cycTasks = cycCollService.loadDynamicObjectArray(HrrQfilterUtils.all().toArray());
        for (DynamicObject cycTask : cycTasks) {
            DynamicObjectCollection disDateEntryEntity = cycTask.getDynamicObjectCollection("entryentity");
            List<DynamicObject> nowYearEntryEntity = disDateEntryEntity.stream()
                    .filter(entry -> entry.getInt("belongyear") == year)
                    .collect(Collectors.toList());
            // Any row already tagged with the target year marks the record as done, which keeps
            // reruns from adding duplicate rows.
            if (HRCollUtil.isNotEmpty(nowYearEntryEntity)) {
                LOG.info("GenNewYearDisDateTask.execute cycTaskNumber = {}, year = {} is already gened",
                        cycTask.getString("number"), year);
                continue;
            }
            List<DynamicObject> preYearEntryEntity = disDateEntryEntity.stream()
                    .filter(entry -> entry.getInt("belongyear") == preYear)
                    .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(preYearEntryEntity)) {
                LOG.info("GenNewYearDisDateTask.execute preYearEntryEntity is null can gen nowYear");
                continue;
            }
            // New rows go into the same collection being read, but preYearEntryEntity is a
            // separate list collected beforehand, so the loop never meets the rows it adds.
            for (DynamicObject nowEntry : preYearEntryEntity) {
                DynamicObject newYearEntry = disDateEntryEntity.addNew();
                // Every field except belongyear is copied, and belongyear is then set to the
                // target year.
                HRDynamicObjectUtils.copy(nowEntry, newYearEntry,
                        Sets.newHashSet("belongyear"));
                newYearEntry.set("belongyear", year);
                Date dataStartTime = newYearEntry.getDate("datastarttimeval");
                Date dataEndTime = newYearEntry.getDate("dataendtimeval");
                Date startDate = newYearEntry.getDate("startdateval");
                Date endDate = newYearEntry.getDate("enddateval");
                // All four dates must be present before any of them is shifted; otherwise the
                // added row is removed, the values are logged and the next row is handled.
                if (dataStartTime == null
                        || dataEndTime == null
                        || startDate == null
                        || endDate == null){
                    LOG.error("GenNewYearDisDateTask.execute preYearEntryEntity date is null,dataStartTime:{},dataEndTime:{},startDate:{},endDate:{}",
                            dataStartTime,dataEndTime,startDate,endDate);
                    disDateEntryEntity.remove(newYearEntry);
                    continue;
                }
                // A previous-year row whose period starts on 1 March gets a target-year copy
                // starting on 1 March one year later.
                newYearEntry.set("datastarttimeval", HRDateTimeUtils.addYear(dataStartTime, 1));
                newYearEntry.set("dataendtimeval", HRDateTimeUtils.addYear(dataEndTime, 1));
                newYearEntry.set("startdateval", HRDateTimeUtils.addYear(startDate, 1));
                newYearEntry.set("enddateval", HRDateTimeUtils.addYear(endDate, 1));
            }
        }
        // Saves every loaded record, skipped ones included, in a single call after the loop.
        cycCollService.save(cycTasks);
        LOG.info("GenNewYearDisDateTask.execute update year end");
    }
}
