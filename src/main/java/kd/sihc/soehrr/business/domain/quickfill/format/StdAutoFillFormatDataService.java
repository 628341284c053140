/*
 * Formats values for quick-fill reports. Only the fields lastestassetstime and suretime are
 * changed: they are cut down to their date part. The single-value path formats Date objects and
 * turns everything else into a string. The bulk path edits rows of strings in place, using column
 * conditions parsed from the access dto to learn which field each column holds.
 */
package kd.sihc.soehrr.business.domain.quickfill.format;

import java.util.Date;
import java.util.List;

import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IAutoFillFormatDataService;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sihc.soehrr.business.application.fastautofill.ReportQueryParserService;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;

public class StdAutoFillFormatDataService implements IAutoFillFormatDataService {

    @Override
    public String autoFillFormatData(Object colValue, String fieldName) {
        // lastestassetstime, suretime 特殊处理 yyyy-MM-dd HH:mm:ss -> yyyy-MM-dd
        if (("lastestassetstime".equals(fieldName) || "suretime".equals(fieldName)) && colValue instanceof Date) {
            // A Date for either field is formatted as yyyy-MM-dd, which drops the time of day.
            // Non-Date values for these fields fall through to the generic conversion below.
            Date colDate = (Date) colValue;
            return HRDateTimeUtils.format(colDate, "yyyy-MM-dd");
        }
        // A null value becomes the string "null".
        return String.valueOf(colValue);
    }

    @Override
    public void bigDetailAutoFillFormatData(List<List<String>> fillDataList, RapidAccessDto rapidAccessDto) {

        // Conditions are matched to row cells by position, so cell i must correspond to condition
        // i. A row with more cells than there are conditions fails on get.
        List<ColConditionDto> colConditionDtos = ReportQueryParserService.ins().parseDetailColConditions(rapidAccessDto, null);

        for (List<String> row : fillDataList) {
            for (int index = 0; index < row.size(); index++) {
                ColConditionDto colConditionDto = colConditionDtos.get(index);
                String fieldName = colConditionDto.getColValue();
                // lastestassetstime, suretime 特殊处理 yyyy-MM-dd HH:mm:ss -> yyyy-MM-dd
                if ("lastestassetstime".equals(fieldName) || "suretime".equals(fieldName)) {
                    String colValue = row.get(index);
                    // A value of 19 characters that includes a time is cut to its first 10
                    // characters, the date part. Empty values and values shorter than 10
                    // characters are left as they are.
                    if (HRStringUtils.isNotEmpty(colValue) && colValue.length() >= 10) {
                        colValue = colValue.substring(0, 10);
                        // Rows are modified in place, so the lists passed in must be mutable.
                        row.set(index, colValue);
                    }
                }
            }
        }
    }
}
