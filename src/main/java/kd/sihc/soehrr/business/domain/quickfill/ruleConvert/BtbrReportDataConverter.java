/*
 * Rewrites employee report rows in place for the report's coded columns. It first replaces each
 * row's education and degree with the person's highest education experience graduated on or before
 * the data end date. It then derives folk, political status, highest education, highest degree,
 * nationality and age-range codes from fixed lookup tables. The order matters, because convertGen
 * reads education.id and degree.name, which setHighestEducationAndDegree has just overwritten. The
 * static maps are filled once and only read afterwards.
 */
package kd.sihc.soehrr.business.domain.quickfill.ruleConvert;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soehrr.business.extpoint.IReportDataConverter;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;

import org.apache.commons.lang3.tuple.Pair;

public class BtbrReportDataConverter implements IReportDataConverter {
    private static final Log LOG = LogFactory.getLog(BtbrReportDataConverter.class);

    /**
     * Keys are education ids in string form; an id not listed leaves highesteducation unchanged.
     */
    private static final Map<String, String> educationMap = new NullableConcurrentHashMap(16);
    private static final Map<String, String> nationalityMap = new NullableConcurrentHashMap(16);
    /**
     * Keys are inclusive year bounds, left being the minimum and right the maximum; the ranges are
     * contiguous and do not overlap, so an age from 0 to 200 matches exactly one entry.
     */
    private static final Map<Pair<Integer, Integer>, String> agerangeMap = new NullableConcurrentHashMap(16);
    static {
        educationMap.put("1010", "5");
        educationMap.put("1020", "4");
        educationMap.put("1030", "3");
        educationMap.put("1040", "2");
        educationMap.put("1050", "0");
        educationMap.put("1060", "1");
        educationMap.put("1070", "0");
        educationMap.put("1080", "0");

        nationalityMap.put("1010", "0");

        agerangeMap.put(Pair.of(0,35), "10");
        agerangeMap.put(Pair.of(36,40), "20");
        agerangeMap.put(Pair.of(41,45), "30");
        agerangeMap.put(Pair.of(46,50), "40");
        agerangeMap.put(Pair.of(51,54), "50");
        agerangeMap.put(Pair.of(55,59), "60");
        agerangeMap.put(Pair.of(60,200), "70");
    }

    @Override
    public void convert(List<DynamicObject> datas) {
        LOG.info("resourcestorage gereralruletranslate {} ,start at {}",datas.size(), System.currentTimeMillis());
        // Must run before convertGen so that the education and degree codes come from the chosen
        // highest experience.
        setHighestEducationAndDegree(datas);
        for (DynamicObject data:datas) {
            this.convertGen(data);
        }
        LOG.info("resourcestorage gereralruletranslate end at {}", System.currentTimeMillis());
    }

    /**
     * 通用规则转换-少数民族，政治面貌，最高学历，最高学位，国籍，年龄段划分
     * @param data 待转换数据
     */
    private void convertGen(DynamicObject data) {
        // 少数民族处理
        if (data.getLong("folk.id") != 0) {
            // A zero id is treated as having no value; id 1010 maps to "0" and any other id maps
            // to "1".
            data.set("folkhandle", data.getLong("folk.id") == 1010L ? "0":"1");
        }
        // 政治面貌处理
        if (data.getLong("politicalstatus.id") != 0) {
            // Same rule as folk: skipped when zero, "0" for id 1010, otherwise "1".
            data.set("politicalhandle", data.getLong("politicalstatus.id") == 1010L ? "0":"1");
        }

        //最高学历处理
        String edudcationId = String.valueOf(data.getLong("education.id"));
        // The long id is converted to a string to match the map keys, so an id of 1030 yields "3".
        if (educationMap.containsKey(edudcationId)) {
            data.set("highesteducation", educationMap.get(edudcationId));
        }

        //最高学位处理
        String degree = data.getString("degree.name");
        // The degree code is matched from the degree name text rather than its id, and it is set
        // only when a keyword matches.
        if (HRStringUtils.isNotEmpty(degree)){
            String matchDegree = this.matchDegree(degree);
            if (HRStringUtils.isNotEmpty(matchDegree)){
                data.set("highestdegree", matchDegree);
            }
        }

        // 国籍处理
        long nationality = data.getLong("nationality.id");
        if (nationality != 0){
            // Any nonzero nationality id not in the map falls back to "3".
            if (nationalityMap.containsKey(String.valueOf(nationality))){
                data.set("nationalityhandle", nationalityMap.get(String.valueOf(nationality)));
            } else {
                data.set("nationalityhandle", "3");
            }
        }

        // 年龄段处理
        Date endtime = data.getDate("enddate");
        Date birthday = data.getDate("birthday");
        if (Objects.nonNull(endtime) && Objects.nonNull(birthday)){
            // 按数据截止日期计算周岁
            Period p = Period.between(this.transDate(birthday), this.transDate(endtime));
            int years = p.getYears();
            // All entries are scanned; because the ranges do not overlap, at most one of them sets
            // agerange.
            agerangeMap.forEach((key,value)->{
                if (years >= key.getLeft() && years <= key.getRight()) {
                    data.set("agerange", value);
                }
            });
        }
    }

    /**
     * 匹配最高学位
     * @param degree 学位名称
     * @return 学位编码，未匹配时为null
     */
    private String matchDegree(String degree){
        // Checks run in this order, so a name containing more than one keyword takes the first
        // match.
        if (degree.contains("学士")){
            return "2";
        }
        if (degree.contains("硕士")){
            return "1";
        }
        if (degree.contains("博士")){
            return "0";
        }
        return null;
    }

    /**
     *  获取导数日期所对应的最高教育经历，设置最高学历和最高学位：
     */
    private void setHighestEducationAndDegree(List<DynamicObject> datas) {
        if(HRCollUtil.isEmpty(datas)) {
            LOG.warn("setHighestEducationAndDegree datas is null or size = 0");
            return;
        }

        // boid is used as the employee id that is matched against the experience's employee field.
        Set<Long> employeeIds = datas.stream().map(data -> data.getLong("boid")).collect(Collectors.toSet());
        // The end date is read from the first row only and applied to every row; when it is
        // missing, today's date is used.
        Date dataEndDate = datas.get(0).getDate("enddate");
        if (null == dataEndDate) {
            dataEndDate = HRDateTimeUtils.getNowDate();
        }
        LOG.info("setHighestEducationAndDegree dataEndDate = {}", HRDateTimeUtils.format(dataEndDate));
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("hrpi_pereduexp");

        // 查找人员的教育经历，定位离任职记录数据日期最近的一次教育经历
        DynamicObject[] perEduExps = serviceHelper.queryOriginalArray(
                "employee,education,degree,gradutiondate,ishighestdegree",
                new QFilter[]{new QFilter("employee","in",employeeIds)});

        Map<Long, List<DynamicObject>> employeeExpDict = Arrays.stream(perEduExps).collect(
                Collectors.groupingBy(e -> e.getLong("employee")));

        // Cached diploma and degree dictionaries keyed by id, used both for ranking by index and
        // for replacing the row's reference fields.
        Map<Object, DynamicObject> diplomaDict = BusinessDataReader.loadFromCache("hbss_diploma",
                HrrQfilterUtils.all().toArray());

        Map<Object, DynamicObject> degreeDict = BusinessDataReader.loadFromCache("hbss_degree",
                HrrQfilterUtils.all().toArray());

        for (DynamicObject data : datas) {
            long employeeId = data.getLong("boid");
            List<DynamicObject> employeeExps = employeeExpDict.get(employeeId);
            if(HRCollUtil.isEmpty(employeeExps)) {
                LOG.info("setHighestEducationAndDegree has no employeeExps when employeeId = {}",employeeId);
                continue;
            }
            DynamicObject defaultHighExp = null;
            for (DynamicObject employeeExp : employeeExps) {
                Date graduationDate = employeeExp.getDate("gradutiondate");
                // Experiences with no graduation date, or one after the end date, are never
                // candidates.
                if (graduationDate != null && (graduationDate.before(dataEndDate) || graduationDate.compareTo(dataEndDate) == 0)) {
                    defaultHighExp = compareWhichHighestEdu(employeeExp, defaultHighExp, diplomaDict, dataEndDate);
                }
            }

            if (Objects.nonNull(defaultHighExp)) {
                // 设置默认最高学历和最高学位
                data.set("education", diplomaDict.get(defaultHighExp.getLong("education")));
                data.set("degree", degreeDict.get(defaultHighExp.getLong("degree")));
            } else {
                LOG.info("setHighestEducationAndDegree defaultHighExp is null when employeeId = {}",employeeId);
            }
        }
    }

    /**
     * 在所有的有效教育经历中找最高的学历
     * 先判定是否为最高教育经历
     * 再判定按照学历index先后比较
     */
    private DynamicObject compareWhichHighestEdu(DynamicObject employeeExp, DynamicObject defaultHighExp, Map<Object, DynamicObject> diplomaDict, Date dataEndDate) {
        if (defaultHighExp == null) {
            // The first dated candidate becomes the default with no comparison.
            return employeeExp;
        }
        // 如果大于报表结束时间 则可以不用比较了
        Date defGraduationDate = defaultHighExp.getDate("gradutiondate");
        String defIsHighestDegree = defaultHighExp.getString("ishighestdegree");
        String isHighestDegree = employeeExp.getString("ishighestdegree");
        // Callers only keep candidates dated on or before the end date, so this branch always
        // applies to them; otherwise the newer candidate is returned.
        if (defGraduationDate != null && (defGraduationDate.before(dataEndDate) || defGraduationDate.compareTo(dataEndDate) == 0)) {
            // 相同 则比较学历
            if(HRStringUtils.equals(defIsHighestDegree, isHighestDegree)) {
                long defaultEduId = defaultHighExp.getLong("education");
                DynamicObject defaultDiploma = diplomaDict.get(defaultEduId);
                int defIndex = HRObjectUtils.isEmpty(defaultDiploma) ? 0 :  defaultDiploma.getInt("index");
                long eduId = employeeExp.getLong("education");
                DynamicObject diploma = diplomaDict.get(eduId);
                int index = HRObjectUtils.isEmpty(diploma) ? 0 : diploma.getInt("index");
                if (index <= defIndex) {
                    return employeeExp;
                } else  {
                    return defaultHighExp;
                }

            }
            // 一真一假
            if("true".equals(defIsHighestDegree)) {
                return defaultHighExp;
            }else {
                return employeeExp;
            }

        }

        return employeeExp;
    }

    private LocalDate transDate(Date date){
        Instant instant = date.toInstant();
        // Converts with the JVM's default zone, so the calendar day, and thus the computed age,
        // follows the server's time zone.
        ZoneId zoneId = ZoneId.systemDefault();
        // atZone()方法返回在指定时区从此Instant生成的ZonedDateTime。
        ZonedDateTime zonedDateTime = instant.atZone(zoneId);
        LocalDate localDate = zonedDateTime.toLocalDate();
        return localDate;
    }

}
