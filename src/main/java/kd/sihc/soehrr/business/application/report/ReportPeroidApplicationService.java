/*
 * Finds the period that comes before a given period of the same period type, wrapping from index 1
 * to the highest index of that type. A single lazily created instance loads every
 * soehrr_belongperiod record once in its constructor. It indexes them by period type number and
 * then by index. compute only reads those maps, so periods added after loading are not seen by
 * this instance.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;

public class ReportPeroidApplicationService {

	private static final Log LOG = LogFactory.getLog(ReportPeroidApplicationService.class);

	/**
	 * Maps a period type number to a map from index (as a string) to the period record.
	 */
	private final Map<String, Map<String, DynamicObject>> peroidMap = new NullableConcurrentHashMap<>(16);
	/**
	 * Highest index seen for each period type, used when wrapping around from index 1.
	 */
	private final Map<String, Integer> typeMaxIndex = new NullableConcurrentHashMap<>(16);

	/**
	 * Loads all periods, grouped by period type and keyed by index.
	 */
	private ReportPeroidApplicationService(){
		HRBaseServiceHelper peroidHelper = new HRBaseServiceHelper("soehrr_belongperiod");
		// With rows sorted by index descending, the first record of each type already sets its
		// maximum; a later record with the same type and index replaces the earlier one in
		// peroidMap.
		DynamicObject[] periodObjs = peroidHelper.query("id,name,number,periodtype,index", new QFilter[] {}, "index desc");
		Arrays.asList(periodObjs).forEach(peroid -> {
			String periodtypeNumber = peroid.getDynamicObject("periodtype").getString("number");
			int val = peroid.getInt("index");
			if (!typeMaxIndex.containsKey(periodtypeNumber) || typeMaxIndex.get(periodtypeNumber) < val) {
				typeMaxIndex.put(periodtypeNumber, val);
			}
			Map<String, DynamicObject> map = null;
			if (!peroidMap.containsKey(periodtypeNumber)) {
				map = new HashMap<>(16);
			} else {
				map = peroidMap.get(periodtypeNumber);
			}
			map.put(String.valueOf(val), peroid);
			peroidMap.put(periodtypeNumber, map);
		});
	}


	private static ReportPeroidApplicationService computer;

	public static ReportPeroidApplicationService getInstance(){
		// The instance is built on the first call and reused afterwards, so the database query
		// runs once.
		if (computer == null){
			computer = new ReportPeroidApplicationService();
		}
		return computer;
	}

	public DynamicObject compute(DynamicObject peroid){
		String periodtypeNumber = peroid.getDynamicObject("periodtype").getString("number");
		int val = peroid.getInt("index");
		// Example: for a type with indexes 1 to 12, index 5 yields the period at index 4, and
		// index 1 wraps to 12.
		int lastVal = val - 1;
		if (val == 1) {
			Integer maxIdx = typeMaxIndex.get(periodtypeNumber);
			if (maxIdx == null) {
				LOG.warn("compute: typeMaxIndex not found for periodtypeNumber={}, peroidId={}", periodtypeNumber, peroid.getLong("id"));
				// Returns null rather than throwing when the type has no loaded periods.
				return null;
			}
			lastVal = maxIdx;
		}
		Map<String, DynamicObject> typePeroids = peroidMap.get(periodtypeNumber);
		if (typePeroids == null) {
			LOG.warn("compute: peroidMap not found for periodtypeNumber={}, val={}", periodtypeNumber, val);
			return null;
		}
		// The result is also null when no period of that type has index lastVal, such as when the
		// input index is 0 or below or the numbering has a gap.
		DynamicObject result = typePeroids.get(String.valueOf(lastVal));
		LOG.info("compute: periodtypeNumber={}, inputIndex={}, targetIndex={}, resultId={}", periodtypeNumber, val, lastVal, result == null ? null : result.getLong("id"));
		return result;
	}


}
