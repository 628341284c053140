/*
 * Maps an administrative division record to a string code for its top-level division. For country
 * id "1000001" it walks up the parent chain, reloading each parent from bd_admindivision, until it
 * reaches a record with no parent. It then looks up that root's name in a static name-to-code
 * table. Three other country ids always give "31", and every other country gives "32". The table
 * is filled once in the static block and is only read afterwards.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;

/**
 * <p>
 * 快捷采集助手类-数据取数
 *
 * </p>
 */
public class ReportFunctionHelper{
    /**
     * Root name to code. Some entries appear both with and without the "市" suffix so that either
     * spelling of the root name resolves to the same code. A root name that has no entry makes
     * getTopLevelDivisions return null.
     */
    private static Map<String,String> topLevelDivisions=new NullableConcurrentHashMap<>(16);
    static {
        topLevelDivisions.put("北京","0");
        topLevelDivisions.put("北京市","0");
        topLevelDivisions.put("天津","1");
        topLevelDivisions.put("天津市","1");
        topLevelDivisions.put("河北","2");
        topLevelDivisions.put("山西","3");
        topLevelDivisions.put("内蒙古","4");
        topLevelDivisions.put("辽宁","5");
        topLevelDivisions.put("吉林","6");
        topLevelDivisions.put("黑龙江","7");
        topLevelDivisions.put("上海","8");
        topLevelDivisions.put("上海市","8");
        topLevelDivisions.put("江苏","9");
        topLevelDivisions.put("浙江","10");
        topLevelDivisions.put("安徽","11");
        topLevelDivisions.put("福建","12");
        topLevelDivisions.put("江西","13");
        topLevelDivisions.put("山东","14");
        topLevelDivisions.put("河南","15");
        topLevelDivisions.put("湖北","16");
        topLevelDivisions.put("湖南","17");
        topLevelDivisions.put("广东","18");
        topLevelDivisions.put("广西","19");
        topLevelDivisions.put("海南","20");
        topLevelDivisions.put("重庆","21");
        topLevelDivisions.put("重庆市","21");
        topLevelDivisions.put("四川","22");
        topLevelDivisions.put("贵州","23");
        topLevelDivisions.put("云南","24");
        topLevelDivisions.put("西藏","25");
        topLevelDivisions.put("陕西","26");
        topLevelDivisions.put("甘肃","27");
        topLevelDivisions.put("青海","28");
        topLevelDivisions.put("宁夏","29");
        topLevelDivisions.put("新疆","30");
        topLevelDivisions.put("港澳台","31");
        topLevelDivisions.put("境外地区","32");
    }

    /**
     * The id must load an existing record, because the code reads country.id from the result
     * without checking it first.
     */
    public static String getTopLevelDivisions(String adminDivisionId){

        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper("bd_admindivision");

        DynamicObject admindivision=serviceHelper.loadSingle(adminDivisionId);

        String countryId=admindivision.getString("country.id");

        if(HRStringUtils.equals("1000001",countryId)){

            DynamicObject parent=admindivision;

            // Each step costs one load, so a division nested n levels deep takes n extra loads.
            // The loop stops at the first record whose parent is null.
            while(Objects.nonNull(parent.getDynamicObject("parent"))){

                parent=serviceHelper.loadSingle(parent.getDynamicObject("parent").getPkValue());

            }

            // For example, a root named "北京市" gives "0", the same code as "北京".
            return topLevelDivisions.get(parent.getString("name"));
        }else if(Arrays.asList("1000003","1000004","1000005").contains(countryId)){
            return "31";
        }else{
            return "32";
        }


    }

}
