/*
 * Runs after a template cell changes and checks whether the enabled soehrr_rpttplvar runtime
 * variables at that cell still hold a variable expression. Any that no longer do are marked
 * DELETE, and the sheet cache is then saved to the page cache. Variables already marked DELETE are
 * skipped, so a repeated notification marks nothing new.
 */
package kd.sihc.soehrr.business.listener;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sihc.soehrr.common.spread.notify.NotifyListener;

/**
 * 模板修改引起运行的变更
 */
public class UpdRunVarListener implements NotifyListener {

	private IFormView formView;

	public UpdRunVarListener(IFormView formView) {
		this.formView = formView;
	}

	@Override
	public void doNotify(NotifyEvent event) {
		SheetManager sheetManager = (SheetManager) event.getSource();
		kd.sdk.sihc.soehrr.common.internal.spread.Cell cell = (kd.sdk.sihc.soehrr.common.internal.spread.Cell) event.getParam();
		CacheObjInvoker invoker = sheetManager.getInvoker();
		List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
		for (RepRuntimeVar cacheRuntimeVar : allVars) {
			OperateEnum varOperate = cacheRuntimeVar.getOperate();
			if (varOperate == OperateEnum.DELETE) {// 如果是删除状态,则不再进行判断
				continue;
			}
			kd.sdk.sihc.soehrr.common.internal.spread.Cell varCell = cacheRuntimeVar.getCell();
			// Only variables whose cell equals the changed cell are checked again.
			if (cell.equals(varCell)) {// 与当前单元格是同一个,判断是否还是变量
				boolean isMatch;
				Object cellValue = cell.getValue();
				// A value that is not a String, or is an empty String, no longer counts as a
				// variable; for example, typing 12 over a variable marks it DELETE.
				if(! (cellValue instanceof String)){
					isMatch = false;
				}else if (HRStringUtils.isEmpty((String)cellValue)){
					isMatch = false;
				}else{
					String var = cellValue.toString();
					// A non-empty string is tested with isMatchVar of RptTplVarService.
					isMatch=RptTplVarService.getInstance().isMatchVar(var);
				}
				if(!isMatch){
					cacheRuntimeVar.setOperate(OperateEnum.DELETE);
				}
			}
		}
		// The sheet cache is saved once per notification, after every variable has been checked.
		sheetManager.setSheetCache(formView.getPageCache());
	}

}
