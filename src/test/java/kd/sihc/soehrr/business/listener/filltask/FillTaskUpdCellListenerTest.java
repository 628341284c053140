/*
 * The fill-task sheet's cell-update notification records typed cells and queues the checks of
 * the rules that refer to them.
 */
package kd.sihc.soehrr.business.listener.filltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskSeed;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;

class FillTaskUpdCellListenerTest {

    @Test
    void recordsTypedCellsAndQueuesRuleChecks() {
        FillTaskSeed s = FillTaskSeed.seed();
        // The rule checks T01 row 2: column 1 plus column 2 must equal column 3. The last
        // argument, 2:3, is the cell the rule refers to.
        s.rule(s.t01, "T01!2:1+T01!2:2=T01!2:3", "=", "0", "2:3");
        // Row 4 is a calculation area: a value there is computed, not typed.
        FillTaskSeed.area(s.t01, "4", "4:1:1:3");
        s.open();

        NotifyEvent event = new NotifyEvent(s.param.getSheetManager(), new SpreadPostDataInfo(
                Arrays.asList(FillTaskSeed.typed(2, 3, 6), FillTaskSeed.typed(4, 2, 11), FillTaskSeed.typed(2, 3, 6))));
        new FillTaskUpdCellListener(s.param).doNotify(event);

        // The listener cancels the event after handling it.
        assertTrue(event.isCancel());
        List<UserInputRecordDto> inputs = s.param.getSheetManager().getInvokerByName("T01").getAllEnableByEntityId("soehrr_fillbyuserinput");
        // One record remains: the repeated 2:3 was stored once, and the calculation-area cell was
        // not recorded.
        assertEquals(1, inputs.size());
        assertEquals("2:3", inputs.get(0).getRow() + ":" + inputs.get(0).getCol());
        // Queued checks are kept as a serialized list in the page cache, under the class name of
        // ReportVerParam.
        List<ReportVerParam> queued = (List<ReportVerParam>) GzipTools.deSerializedBytes(s.view.getPageCache().get(ReportVerParam.class.getName()));
        assertEquals(1, queued.size());
        // The queued check lists both sheets of the seed's task and carries the typed value 6.
        assertEquals("T01,T02", queued.get(0).getAllSheetNames());
        assertEquals(6, queued.get(0).getVal());
        // The client is asked for two ranges, and the second one is on sheet index 1.
        List<Map<String, Object>> ranges = (List<Map<String, Object>>) s.calls("getRangeValues").get(0).getArgs().get(0);
        assertEquals(2, ranges.size());
        assertEquals(1, ranges.get(1).get("si"));
    }
}
