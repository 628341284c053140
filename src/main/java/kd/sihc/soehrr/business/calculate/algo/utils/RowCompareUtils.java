/*
 * Evaluates a QFilter tree against one in-memory algo Row rather than through a database query.
 * judgeFilter tests the filter's own condition with compareFilter and then folds in each nested
 * filter recursively, left to right. compareFilter takes the left operand from the row by the
 * filter's property. It takes the right operand from the filter, or for expression values from
 * another column of the row, and dispatches on the lower-cased operator to comparison helpers
 * inherited from SoehrrQFilterUtils.
 */
package kd.sihc.soehrr.business.calculate.algo.utils;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.common.utils.SoehrrQFilterUtils;

import org.apache.commons.collections.CollectionUtils;

public class RowCompareUtils extends SoehrrQFilterUtils {
    public static Boolean judgeFilter(Row row, QFilter filter) {
        boolean flag = compareFilter(row, filter);
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if (CollectionUtils.isNotEmpty(nests)) {
            for(QFilter.QFilterNest nest : nests) {
                // Nests combine strictly left to right, with no AND-over-OR precedence: a filter A
                // with nests [and B, or C] yields (A && B) || C. Short-circuiting skips the nested
                // evaluation when an AND meets a false flag or an OR meets a true one.
                flag = nest.isAnd() ? flag && judgeFilter(row, nest.getFilter()) : flag || judgeFilter(row, nest.getFilter());
            }
        }
        return flag;
    }

    private static boolean compareFilter(Row row, QFilter filter) {
        boolean ruleFlag = false;
        // For an expression value the filter's value is a column name, so two columns of the same
        // row are compared.
        Object rightValue = filter.isExpressValue() ? row.get((String) filter.getValue()) : filter.getValue();
        Object leftValue = row.get(filter.getProperty());
        // Locale.ROOT keeps the lower-casing independent of the default locale, so NOT IN matches
        // not in. This first pass settles null and empty operands before the null guard below can
        // turn them into false: a null column satisfies every negative operator as well as is
        // null.
        switch (filter.getCP().toLowerCase(Locale.ROOT)) {
            case "!=":
            case "<>":
                if (Objects.isNull(row.get(filter.getProperty()))) {
                    return true;
                }
                break;
            case "not like":
                if (Objects.isNull(row.get(filter.getProperty()))) {
                    return true;
                }
                break;
            case "not in":
                if (Objects.isNull(row.get(filter.getProperty()))) {
                    return true;
                }
                break;
            case "is null":
                if (Objects.isNull(row.get(filter.getProperty()))) {
                    return true;
                }
                    break;
            case "is not null":
                if (!HRObjectUtils.isEmpty(leftValue)) {
                    return true;
                }
                break;
            case "=":
                // An empty column equals the QEmptyValue marker here, before the null guard could
                // reject the comparison.
                if (HRObjectUtils.isEmpty(leftValue) && rightValue instanceof QEmptyValue) {
                    return true;
                }
                break;
            default:
                    break;
        }
        // Any other null operand makes the condition false, e.g. > against a null column; past
        // this point the left value is non-null, so is null below always yields false.
        if (Objects.isNull(leftValue) || Objects.isNull(rightValue)) {
            return false;
        }
        switch (filter.getCP().toLowerCase(Locale.ROOT)) {
            case "=":
                if (HRObjectUtils.isEmpty(leftValue) && rightValue instanceof QEmptyValue) {
                        ruleFlag = true;
                        break;
                    }
                ruleFlag = compareEquals(leftValue, rightValue);
                break;
            case ">":
                ruleFlag = compareLargeThan(leftValue, rightValue);
                break;
            case ">=":
                // >= is taken as not less-than and <= as not greater-than, reusing the two strict
                // helpers.
                ruleFlag = !compareLessThan(leftValue, rightValue);
                break;
            case "<":
                ruleFlag = compareLessThan(leftValue, rightValue);
                break;
            case "<=":
                ruleFlag = !compareLargeThan(leftValue, rightValue);
                break;
            case "!=":
            case "<>":
                ruleFlag = !compareEquals(leftValue, rightValue);
                break;
            case "like":
            // ftlike is evaluated exactly like like.
            case "ftlike":
                ruleFlag = compareLike(leftValue, rightValue);
                break;
            case "not like":
                ruleFlag = !compareLike(leftValue, rightValue);
                break;
            case "in":
                ruleFlag = compareIn(leftValue, rightValue);
                break;
            case "not in":
                ruleFlag = !compareIn(leftValue, rightValue);
                break;
            case "is null":
                ruleFlag = Objects.isNull(row.get(filter.getProperty()));
                break;
            case "is not null":
                ruleFlag = Objects.nonNull(row.get(filter.getProperty()));
                break;
            // An operator not listed leaves the result false.
            default:
                break;
        }
        return ruleFlag;
    }
}
