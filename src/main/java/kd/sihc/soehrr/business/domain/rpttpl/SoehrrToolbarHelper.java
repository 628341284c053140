/*
 * Builds the spreadsheet toolbar definition for a scene from toolbar configuration records.
 * loadToolbars fetches the scene's enabled records whose report type and collect type match by
 * substring. transDynToSpreadCommandParam turns those records into separator, preset and custom
 * button objects ordered by index, and gathers dropdown children through FilterToolBar. The
 * businessVerify map, keyed by record number, removes any button mapped to false at either level.
 * Redundant separators are trimmed from the finished list.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.spread.toolbar.ToolBar;
import kd.sihc.soehrr.common.spread.toolbar.ToolCusBar;
import kd.sihc.soehrr.common.spread.toolbar.ToolCusBarItem;

import org.apache.commons.collections4.CollectionUtils;

public class SoehrrToolbarHelper{

    private static Log LOG = LogFactory.getLog(SoehrrToolbarHelper.class);

    /**
     * Single data helper bound to the soehrr_toolbarconfig entity, shared by all static and
     * instance methods.
     */
    private static HRBaseServiceHelper helper = new HRBaseServiceHelper("soehrr_toolbarconfig");

    /**
     * Reads the listed fields of every toolbar record for the scene, with no filter on enable,
     * report type or collect type.
     */
    public static DynamicObject[] loadCusToolbarsWithCallback(Long sceneId){
        return helper.query("number,name,groups,icon,action,actionplugin.extsrvpath,isgetlasteddata,dropdowntype,isseparator,rpttype,collecttype,index",
                new QFilter[]{new QFilter("scene.fbasedataid_id", "=", sceneId)});
    }

    /**
     * Returns only records whose enable value is 1. rpttype and collecttype are matched with like
     * and percent signs on both sides, so a stored value that contains the given text anywhere
     * qualifies.
     */
    public DynamicObject[] loadToolbars(Long sceneId, String rpttype, String collecttype) {
        return helper.loadDynamicObjectArray(
                new QFilter("scene.fbasedataid_id", "=", sceneId)
                        .and("rpttype", "like", "%"+rpttype+"%")
                        .and("collecttype", "like", "%"+collecttype+"%")
                        .and("enable", "=", "1")
                        .toArray());
    }

    public List<Object> getToolBarsObj(Long sceneId, String rpttype, String collecttype,Map<String,Boolean> businessVerify) {
        return transDynToSpreadCommandParam(loadToolbars(sceneId,rpttype,collecttype),businessVerify);
    }

    /**
     * 获取工具栏监听的动作
     * @param toolbar 工具栏对象
     * @return 动作key
     */
    public String getToolbarServiceKey(DynamicObject toolbar){
        // When isgetlasteddata is 1, the key is the text of CallBackEnum.GETLATESTJSON, an
        // underscore and the action, so an action X gives that text followed by _X. Otherwise the
        // key is the action itself. A null or empty record gives null.
        String key = null;
        if(!HRObjectUtils.isEmpty(toolbar)){
            if("1".equals(toolbar.getString("isgetlasteddata"))){
                key = CallBackEnum.GETLATESTJSON +"_"+ toolbar.getString("action") ;
            }else {
                key = toolbar.getString("action");
            }
        }
        return key;
    }

    /**
     * Top-level entries are records with no groups that businessVerify does not map to false,
     * sorted ascending by index. A separator record adds a Separator bar, and a preset record adds
     * a bar keyed by its number. Only a record that is neither becomes a custom button that calls
     * invokeAction with its service key. Empty input yields an immutable empty list.
     */
    private List<Object> transDynToSpreadCommandParam(DynamicObject[] toolbars,Map<String,Boolean> businessVerify) {
        if(HRObjectUtils.isEmpty(toolbars)){
            return Collections.emptyList();
        }
        List<Object> toolbarItems = new ArrayList<>(30);
        FilterToolBar oneFilterToolBar = new FilterToolBar(businessVerify);
        Arrays.stream(toolbars)
                .filter(oneFilterToolBar::returnFilterOneLevel)
                .sorted(Comparator.comparingInt(item -> item.getInt("index")))
                .forEach(item -> {
                    boolean isSeparator = item.getBoolean("isseparator");
                    if (isSeparator) {
                        toolbarItems.add(new ToolBar("Separator"));
                    }
                    boolean ispreset = item.getBoolean("ispreset");
                    if (ispreset) {
                        toolbarItems.add(new ToolBar(item.getString("number")));
                    }
                    if (!isSeparator && !ispreset) {
                        ToolCusBar btnOneLevel = new ToolCusBar();
                        btnOneLevel.setKey(item.getString("number"));
                        btnOneLevel.setIcon(item.getString("icon"));
                        btnOneLevel.setTitle(new LocaleString(item.getLocaleString("name").getLocaleValue()));
                        btnOneLevel.setCallback("invokeAction");
                        btnOneLevel.setInvokeAction(getToolbarServiceKey(item));
                        // A non-empty dropdowntype turns the button into a dropdown, and the value
                        // must parse as an integer. The children are all records accepted by
                        // returnFilterTwoLevel for this parent, sorted by index, with preset
                        // children skipped.
                        if (!HRObjectUtils.isEmpty(item.getString("dropdowntype"))) {
                            btnOneLevel.setDropDownType(Integer.parseInt(item.getString("dropdowntype")));
                            List<ToolCusBarItem> toolbarTwoItems = new ArrayList<>(30);
                            FilterToolBar twoFilterToolBar = new FilterToolBar(businessVerify, item);
                            Arrays.stream(toolbars)
                                    .filter(twoFilterToolBar::returnFilterTwoLevel)
                                    .sorted(Comparator.comparingInt(twoItem -> twoItem.getInt("index")))
                                    .forEach(twoItem -> {
                                        if (!twoItem.getBoolean("ispreset")) {
                                            toolbarTwoItems.add(new ToolCusBarItem(twoItem.getString("number"), twoItem.getString("icon"), new LocaleString(twoItem.getLocaleString("name").getLocaleValue()), "invokeAction", getToolbarServiceKey(twoItem)));
                                        }
                                    });
                            btnOneLevel.setItems(toolbarTwoItems);
                        }
                        toolbarItems.add(btnOneLevel);
                    }
                });
        //清除连续出现或出现在尾部的多余分割线
        clearRedundantSeparator(toolbarItems);
        return toolbarItems;
    }

    /**
     * The first pass drops a separator that follows another kept separator or is the last element;
     * separators at the start stay. The second pass drops separators that the first pass left at
     * the tail. For example, [A, Sep, Sep] becomes [A, Sep] after the first pass and [A] after the
     * second.
     */
    private void clearRedundantSeparator(List<Object> toolbarItems) {
        // 删除中间连续的分割线
        Iterator<Object> iterator = toolbarItems.iterator();
        String preBtnKey = "";
        while (iterator.hasNext()){
            Object element = iterator.next();
            if(element instanceof ToolBar){
                String key = ((ToolBar)element).getKey();
                if(HRStringUtils.equals("Separator",key)){
                    if(HRStringUtils.equals("Separator",preBtnKey) || !iterator.hasNext()){
                        iterator.remove();
                        continue;
                    }else {
                        preBtnKey = "Separator";
                        continue;
                    }
                }
            }
            // Any element that is not a separator resets the marker, so a single separator after a
            // button is kept.
            preBtnKey = "";
        }
        // 删除尾部分割线
        Object lastBtn = toolbarItems.isEmpty() ? null : toolbarItems.get(toolbarItems.size() - 1);
        while (lastBtn instanceof ToolBar && "Separator".equals(((ToolBar)lastBtn).getKey())){
            toolbarItems.remove(lastBtn);
            lastBtn = toolbarItems.isEmpty() ? null : toolbarItems.get(toolbarItems.size() -1);
        }
    }

    /**
     * Holds the predicates used by the stream filters. The one-level item is set only by the
     * two-argument constructor and is required by returnFilterTwoLevel.
     */
    static class FilterToolBar {
        private Map<String, Boolean> businessVerify;
        private DynamicObject oneLevelToolBarItem;

        FilterToolBar(Map<String, Boolean> businessVerify) {
            this.businessVerify = businessVerify;
        }

        FilterToolBar(Map<String, Boolean> businessVerify, DynamicObject oneLevelToolBarItem) {
            this.businessVerify = businessVerify;
            this.oneLevelToolBarItem = oneLevelToolBarItem;
        }

        /**
         * Accepts records without groups unless businessVerify maps their number to false; a
         * number missing from the map counts as allowed. businessVerify must not be null, since
         * get is called on it.
         */
        public Boolean returnFilterOneLevel(DynamicObject toolBarItem) {
            boolean isEmptyGroups = CollectionUtils.isEmpty(toolBarItem.getDynamicObjectCollection("groups"));
            //默认所有业务渲染到页面上，当某些单据存在这些业务操作时，对页面上额外配置的业务按钮进行删除操作
            Boolean busVer = businessVerify.get(toolBarItem.getString("number"));
            return isEmptyGroups && (HRObjectUtils.isEmpty(busVer) || busVer);
        }

        /**
         * The parent record itself always passes, so a non-preset parent also appears in its own
         * dropdown list. Any other record passes only when it has groups, businessVerify does not
         * map it to false, and one group's fbasedataid number equals the parent's number.
         */
        public Boolean returnFilterTwoLevel(DynamicObject toolBarItem) {
            if (oneLevelToolBarItem.getString("number").equals(toolBarItem.getString("number"))) {
                return true;
            }
            DynamicObjectCollection groups = toolBarItem.getDynamicObjectCollection("groups");
            if (CollectionUtils.isEmpty(groups)) {
                return false;
            } else {
                //默认所有业务渲染到页面上，当某些单据存在这些业务操作时，对页面上额外配置的业务二级按钮进行删除操作
                Boolean busVer = businessVerify.get(toolBarItem.getString("number"));
                if (!HRObjectUtils.isEmpty(busVer) && busVer == Boolean.FALSE) {
                    return false;
                }
                List<String> groupsNumbers = groups.stream().map(groupsItem -> groupsItem.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
                return groupsNumbers.contains(oneLevelToolBarItem.getString("number"));
            }
        }
    }
}
