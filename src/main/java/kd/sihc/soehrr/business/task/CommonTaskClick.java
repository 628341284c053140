/*
 * Handles a click on a scheduled task's progress entry. click reads the task's state and the
 * views, then doClick does one of three things: it clears an ended task, reports that the
 * launching page has closed, or opens the progress dialog on the parent view. showProgressForm
 * opens a modal sch_taskprogress form only when none is open yet, and then stores that form's page
 * id.
 */
package kd.sihc.soehrr.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

import org.apache.commons.lang3.StringUtils;

public class CommonTaskClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs evt) {
		// Task state is read once here and passed on, so doClick can also be called directly with
		// a known ended flag and known views.
		TaskInfo taskInfo = queryTask();
		// 父窗口视图
		IFormView parentView = this.getParentView();

		boolean isTaskEnd = taskInfo.isTaskEnd();

		doClick(evt, isTaskEnd, parentView, getMainView());
	}

	public void doClick(ClickEventArgs evt, boolean isTaskEnd, IFormView parentView, IFormView mainView) {
		if (isTaskEnd) {
			// An ended task is cleared and the user only gets a message; no progress form opens.
			evt.setClearTask(true);
			mainView.showMessage(
					ResManager.loadKDString("任务已结束。", "DetailRptSplitMergeClickTask_0", "sihc-soehrr-business", new Object[0]));
		} else {
			// 检查启动任务的有效性
			if (parentView == null) {
				// Without the launching page there is no view to host the dialog, so only a
				// message appears on the main view.
				mainView.showMessage(
						ResManager.loadKDString("启动任务的页面已经关闭，不能打开进度界面。", "DetailRptSplitMergeClickTask_1", "sihc-soehrr-business", new Object[0]));
			} else {
				this.showProgressForm(parentView);
			}
		}
	}

	public void showProgressForm(IFormView view) {
		// 如果任务进度窗口已存在，不再打开进度窗口
		if (!this.isExistProgressForm()) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sch_taskprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The caption and ServiceAppId are set only when job form info exists, and the caption
			// also needs non-blank text.
			if (null != getJobFormInfo() && !StringUtils.isBlank(getJobFormInfo().getCaption())) {
				showParameter.setCaption(getJobFormInfo().getCaption());
			}
			if (null != getJobFormInfo()) {
				showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
			}
			// The whole job form info goes to the progress form as JSON, together with the task
			// id.
			String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
			showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
			showParameter.getCustomParams().put("sch_taskid", getTaskId());

			view.showForm(showParameter);
			// After the form is shown on the parent view, the main view sends that view's form
			// action, and the new page id is saved through setProgressPageId.
			getMainView().sendFormAction(view);
			this.setProgressPageId(showParameter.getPageId());
		}

	}

}
