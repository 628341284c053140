/*
 * Derives summary fill-in values on a person record from its two child collections, the training
 * entries in trainentity and the competition entries in competeentity. Each pass first resets its
 * own flags and counters to false or "0". It then walks its entries and accumulates into the
 * parent's fields through small helpers that read the current value and write back the new one.
 * Because of the reset, every call recomputes the totals from the entries rather than adding to
 * earlier results.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class GZReportComputeService {

    /**
     * Codes compared against each entry's trainclass, trainchannel and competecategory values. An
     * entry whose code is none of these counts toward no category.
     */
    private static String STR_ZERO ="0";
    private static String STR_ONE = "1";
    private static String STR_TWO = "2";
    private static String STR_THREE = "3";
    private static String STR_FOUR = "4";

    /**
     * The two passes write disjoint fields, so their order does not change the result.
     */
    public static void compute(DynamicObject data) {
        computeTrain(data);
        computeComp(data);
    }

    //填报项计算：是否有出国培训经历、是否有培训经历、总培训天数、各类培训次数
    //根据培训经历分录，自动改变对应的填报项（默认初始值）
    public static void computeTrain(DynamicObject data) {
        //重置默认值
        restoreTrain(data);
        DynamicObjectCollection trainCollection = data.getDynamicObjectCollection("trainentity");
        // restoreTrain has just set isabroadtrain to false, so this flag always starts false and
        // only an entry can raise it.
        boolean isAbroadTrain = data.getBoolean("isabroadtrain");
        // With no entries the method returns right after the reset, leaving isintrain false and
        // every counter at "0".
        if (trainCollection.size() > 0) {
            data.set("isintrain", true);
        } else {
            return;
        }
        // Each entry adds its trainday to totaltraindays and adds one to at most one class counter
        // and at most one channel counter. Example: entries (trainday 3, class "1", channel "0")
        // and (trainday 5, class "1", channel "3") give totaltraindays 8, zyzstraintimes 2,
        // dxtraintimes 1 and gxkytraintimes 1.
        for (DynamicObject trainObj : trainCollection) {

            // 是否有出国培训经历
            if (!isAbroadTrain) {
                if (trainObj.getBoolean("abroadtrain")) {
                    isAbroadTrain = true;
                }
            }
            // 培训天数
            computeTotalTrainDays(data, trainObj,"totaltraindays","trainday");
            // 培训类别
            addTrainTimes(data, "zzlltraintimes", STR_ZERO.equals(trainObj.get("trainclass")));
            // get returns the raw value, so a code matches only when the stored value is a String
            // equal to the constant.
            addTrainTimes(data, "zyzstraintimes", STR_ONE.equals(trainObj.get("trainclass")));
            addTrainTimes(data, "yyxdqtraintimes", STR_TWO.equals(trainObj.get("trainclass")));
            addTrainTimes(data, "xlxwjytraintimes", STR_THREE.equals(trainObj.get("trainclass")));
            // 渠道
            addTrainTimes(data, "dxtraintimes", STR_ZERO.equals(trainObj.get("trainchannel")));
            addTrainTimes(data, "xzxytraintimes", STR_ONE.equals(trainObj.get("trainchannel")));
            addTrainTimes(data, "qttraintimes", STR_TWO.equals(trainObj.get("trainchannel")));
            addTrainTimes(data, "gxkytraintimes", STR_THREE.equals(trainObj.get("trainchannel")));
        }
        // isabroadtrain is written only when true; otherwise it keeps the false set by the reset.
        if (isAbroadTrain) {
            data.set("isabroadtrain", isAbroadTrain);
        }
    }

    //相加培训天数
    private static void computeTotalTrainDays(DynamicObject person, DynamicObject flObj,String personAttr,String flAttr) {
        // Called once per entry, so after the loop the parent field holds the sum of flAttr over
        // all entries.
        BigDecimal srcNum = person.getBigDecimal(personAttr);
        BigDecimal flNum = flObj.getBigDecimal(flAttr);
        BigDecimal sum = srcNum.add(flNum);
        person.set(personAttr, sum);
    }
    // 填报项计算：是否有竞赛经历、是否有竞赛获奖、各级竞赛总次数(次)，各级竞赛获奖总次数(次)
    // 根据竞赛经历分录，自动改变对应的填报项（默认初始值）
    public static void computeComp(DynamicObject data){
        //重置默认值
        restoreComp(data);
        DynamicObjectCollection compCollection = data.getDynamicObjectCollection("competeentity");
        // Starts false because restoreComp has just reset it; any entry with competeaward raises
        // it for good.
        boolean isCompPrize = data.getBoolean("iscompprize");
        if (compCollection.size() > 0) {
            data.set("iscomp", true);
        } else {
            return;
        }

        // Each entry matches at most one category, and continue skips the remaining checks.
        // Example: categories "0" (awarded), "0" (not awarded) and "4" (awarded) give gjcomptimes
        // 2, gjcompprizetimes 1, jtcomptimes 1, jtcompprizetimes 1 and iscompprize true.
        for (DynamicObject compObj : compCollection) {

            //是否有竞赛获奖
            if (!isCompPrize) {
                if (compObj.getBoolean("competeaward")) {
                    isCompPrize = true;
                }
            }

            String competeCategory = compObj.getString("competecategory");

            if (STR_ZERO.equals(competeCategory)) {
                addCompTimes(data, "gjcomptimes", "gjcompprizetimes", compObj);
                continue;
            }

            if (STR_ONE.equals(competeCategory)) {
                addCompTimes(data, "cflcomptimes", "cflcompprizetimes", compObj);
                continue;
            }

            if (STR_TWO.equals(competeCategory)) {
                addCompTimes(data, "cslcomptimes", "cslcompprizetimes", compObj);
                continue;
            }

            if (STR_THREE.equals(competeCategory)) {
                addCompTimes(data, "slcomptimes", "slcompprizetimes", compObj);
                continue;
            }

            if (STR_FOUR.equals(competeCategory)) {
                addCompTimes(data, "jtcomptimes", "jtcompprizetimes", compObj);
            }
        }
        if (isCompPrize) {
            data.set("iscompprize", isCompPrize);
        }
    }

    //求和培训次数
    private static  void addTrainTimes(DynamicObject person, String personAttr, boolean expression) {
        // Increments the named counter only when the caller's match test is true, so each call
        // changes one field or none.
        if (expression){
            int srcNum = person.getInt(personAttr);
            person.set(personAttr, srcNum + 1);
        }
    }

    //求和竞赛次数
    private static  void addCompTimes(DynamicObject person, String compAttr, String compPrizeAttr, DynamicObject compObj) {
        // Always counts the entry toward the category total, and toward the prize counter only
        // when competeaward is set, so a prize count never exceeds its total.
        int compTimes = person.getInt(compAttr);
        person.set(compAttr, compTimes + 1);
        if (compObj.getBoolean("competeaward")) {
            int compPrizeTimes = person.getInt(compPrizeAttr);
            person.set(compPrizeAttr, compPrizeTimes + 1);
        }
    }

    // 重置培训字段
    private static void restoreTrain(DynamicObject person) {
        // Covers every field the training pass writes, so nothing from an earlier call carries
        // over.
        person.set("isabroadtrain", false);
        person.set("isintrain", false);
        person.set("totaltraindays", "0");
        person.set("zzlltraintimes", "0");
        person.set("zyzstraintimes", "0");
        person.set("yyxdqtraintimes", "0");
        person.set("xlxwjytraintimes", "0");
        person.set("dxtraintimes", "0");
        person.set("xzxytraintimes", "0");
        person.set("qttraintimes", "0");
        person.set("gxkytraintimes", "0");
    }

    //重置竞赛字段
    private static void restoreComp(DynamicObject person) {
        person.set("iscomp", false);
        person.set("iscompprize", false);
        person.set("gjcomptimes", "0");
        person.set("gjcompprizetimes", "0");
        person.set("cflcomptimes", "0");
        person.set("cflcompprizetimes", "0");
        person.set("cslcomptimes", "0");
        person.set("cslcompprizetimes", "0");
        person.set("slcomptimes", "0");
        person.set("slcompprizetimes", "0");
        person.set("jtcomptimes", "0");
        person.set("jtcompprizetimes", "0");
    }

}
