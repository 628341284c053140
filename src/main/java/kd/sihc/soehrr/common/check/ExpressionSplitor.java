/*
 * Splits a validation-rule expression ("left comparator right") into its cell operands. An
 * operand is a reference written sheet!position ("T01!3:4" for row 3, column 4, or "S2!B3:C4");
 * operators + - * /, comparators = < >, brackets, commas, spaces and plain numbers are not operands.
 */
package kd.sihc.soehrr.common.check;

import java.util.ArrayList;
import java.util.List;

public final class ExpressionSplitor {

    /** Characters that end an operand: arithmetic operators, comparators, brackets, separators. */
    static final String DELIMITERS = "+-*/=<>(),; \t\r\n";

    private ExpressionSplitor() {
    }

    /** The operands in the order they appear, duplicates kept; empty for a blank expression. */
    public static List<String> splitItem(String expression) {
        List<String> items = new ArrayList<>();
        if (expression == null) {
            return items;
        }
        StringBuilder token = new StringBuilder();
        for (int i = 0; i <= expression.length(); i++) {
            char ch = i < expression.length() ? expression.charAt(i) : ' ';
            if (isDelimiter(ch)) {
                addOperand(items, token.toString());
                token.setLength(0);
            } else {
                token.append(ch);
            }
        }
        return items;
    }

    static boolean isDelimiter(char ch) {
        return DELIMITERS.indexOf(ch) >= 0;
    }

    private static void addOperand(List<String> items, String token) {
        int mark = token.indexOf('!');
        // Only sheet!position is a cell operand; numbers and stray text are left out.
        if (mark > 0 && mark < token.length() - 1) {
            items.add(token);
        }
    }
}
