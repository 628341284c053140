/*
 * Moves an A1-style formula from one sheet row to another the way copying a cell does: every
 * relative row number ("B5", "$B5") is shifted by toRow - fromRow, absolute rows ("B$5"),
 * function names, sheet names and quoted text are left alone. "" comes back for an empty formula
 * or when a reference would move above row 1.
 */
package kd.sihc.soehrr.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExcelRowFormulaUpdater {

    /** A cell reference: optional $, 1-3 column letters, optional $, row number. */
    private static final Pattern CELL_REF = Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)(\\d+)");

    private ExcelRowFormulaUpdater() {
    }

    public static String updateFormulaForRow(String formula, int fromRow, int toRow) {
        if (formula == null || formula.trim().isEmpty()) {
            return "";
        }
        int offset = toRow - fromRow;
        StringBuilder result = new StringBuilder(formula.length() + 8);
        int pos = 0;
        while (pos < formula.length()) {
            char ch = formula.charAt(pos);
            if (ch == '"' || ch == '\'') {
                int end = formula.indexOf(ch, pos + 1);
                end = end < 0 ? formula.length() : end + 1;
                result.append(formula, pos, end);
                pos = end;
                continue;
            }
            Matcher matcher = CELL_REF.matcher(formula);
            if (startsToken(formula, pos) && matcher.find(pos) && matcher.start() == pos && endsToken(formula, matcher.end())) {
                int row = Integer.parseInt(matcher.group(4));
                if (matcher.group(3).isEmpty()) {
                    row += offset;
                    if (row < 1) {
                        return "";
                    }
                }
                result.append(matcher.group(1)).append(matcher.group(2)).append(matcher.group(3)).append(row);
                pos = matcher.end();
                continue;
            }
            // Copy a whole word (function name, sheet name) so no reference is found inside it.
            int end = pos + 1;
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.') {
                while (end < formula.length() && (Character.isLetterOrDigit(formula.charAt(end))
                        || formula.charAt(end) == '_' || formula.charAt(end) == '.')) {
                    end++;
                }
            }
            result.append(formula, pos, end);
            pos = end;
        }
        return result.toString();
    }

    private static boolean startsToken(String formula, int pos) {
        if (pos == 0) {
            return true;
        }
        char before = formula.charAt(pos - 1);
        return !(Character.isLetterOrDigit(before) || before == '_' || before == '.');
    }

    /** A reference ends where no word character or "(" (a function call) follows. */
    private static boolean endsToken(String formula, int end) {
        if (end == formula.length()) {
            return true;
        }
        char after = formula.charAt(end);
        return !(Character.isLetterOrDigit(after) || after == '_' || after == '.' || after == '(');
    }
}
