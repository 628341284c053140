/*
 * Works on the two sides of a validation-rule expression: tells whether an expression refers to a
 * given cell, replaces one operand by a value as a whole token (so "S!1:1" never hits the start of
 * "S!1:10"), and evaluates an arithmetic side such as "2+3" or "3-(0-5)" to a double.
 */
package kd.sihc.soehrr.common.check;

public final class ExpressionEvaluator {

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private ExpressionEvaluator() {
    }

    /** Whether one of the expression's operands is exactly the reference, e.g. "S1!3:5". */
    public static boolean matchOfExpression(String expression, String ref) {
        // A null expression or null reference gives false instead of an exception.
        if (expression == null || ref == null) {
            return false;
        }
        // The reference and each operand are compared trimmed, so a reference of " S1!3:5" still
        // matches the operand "S1!3:5".
        String target = ref.trim();
        // splitItem yields only sheet!position tokens, so a reference that is a plain number never
        // matches.
        for (String item : ExpressionSplitor.splitItem(expression)) {
            if (item.trim().equals(target)) {
                return true;
            }
        }
        return false;
    }

    /** Replaces every whole-token occurrence of item in the expression by the replacement. */
    public static String replaceAllForExpression(String expression, String item, String replacement) {
        // The empty-item guard matters: indexOf("") would return the same position again after
        // each replacement and the loop would never end.
        if (expression == null || item == null || item.isEmpty()) {
            return expression;
        }
        StringBuilder result = new StringBuilder(expression.length());
        // from is where the text not yet copied into result begins.
        int from = 0;
        int found = expression.indexOf(item);
        while (found >= 0) {
            int end = found + item.length();
            // Whole-token test. For example, to replace "S!1:1" in "S!1:10+S!1:1", the hit at 0 is
            // followed by '0', which is not a delimiter, so it is skipped. The hit at 7 has '+'
            // before it and the end of the text after it, so it is replaced.
            boolean startsToken = found == 0 || ExpressionSplitor.isDelimiter(expression.charAt(found - 1));
            boolean endsToken = end == expression.length() || ExpressionSplitor.isDelimiter(expression.charAt(end));
            if (startsToken && endsToken) {
                result.append(expression, from, found).append(replacement);
                from = end;
                // The search resumes after the replaced token, so the replacement text itself is
                // never scanned again.
                found = expression.indexOf(item, end);
            } else {
                // A hit that is not a whole token moves the search on by only one character, so an
                // overlapping later occurrence is still found.
                found = expression.indexOf(item, found + 1);
            }
        }
        // The tail after the last replacement is copied; with no match, the result equals the
        // input.
        result.append(expression.substring(from));
        return result.toString();
    }

    /**
     * Value of an arithmetic text with + - * /, brackets, unary signs and decimals. Malformed text
     * throws IllegalArgumentException.
     */
    public static double executeExpression(String arithmetic) {
        if (arithmetic == null) {
            throw new IllegalArgumentException("expression is null");
        }
        // Whitespace is removed first, so the parser never meets spaces: "2 + 3" is read as "2+3".
        Parser parser = new Parser(arithmetic.replaceAll("\\s+", ""));
        double value = parser.expression();
        // The parser stops at the first character it cannot use, so leftover text is an error. For
        // "2+3)" it stops at ')' with pos 3 of 4.
        if (parser.pos != parser.text.length()) {
            throw new IllegalArgumentException("unexpected '" + parser.text.charAt(parser.pos) + "' in " + arithmetic);
        }
        return value;
    }

    /** Recursive-descent parser: expression = term {(+|-) term}, term = factor {(*|/) factor}. */
    private static final class Parser {
        private final String text;
        /**
         * pos is the index of the next unread character, shared by all three parsing levels.
         */
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        /**
         * The loop folds from the left, so "8-3-2" is (8-3)-2 = 3.
         */
        double expression() {
            double value = term();
            while (pos < text.length()) {
                char op = text.charAt(pos);
                if (op == '+') {
                    pos++;
                    value += term();
                } else if (op == '-') {
                    pos++;
                    value -= term();
                } else {
                    break;
                }
            }
            return value;
        }

        /**
         * Products are built before expression sees + or -, so "2+3*4" gives 14.
         */
        private double term() {
            double value = factor();
            while (pos < text.length()) {
                char op = text.charAt(pos);
                if (op == '*') {
                    pos++;
                    value *= factor();
                } else if (op == '/') {
                    pos++;
                    // Division by zero follows double arithmetic and gives Infinity or NaN, not an
                    // exception.
                    value /= factor();
                } else {
                    break;
                }
            }
            return value;
        }

        private double factor() {
            // This is reached when an operator ends the text, as in "2+".
            if (pos >= text.length()) {
                throw new IllegalArgumentException("missing operand in " + text);
            }
            char ch = text.charAt(pos);
            // A unary sign recurses into factor, so "--5" gives 5 and "-(2)" gives -2.
            if (ch == '+' || ch == '-') {
                pos++;
                double value = factor();
                return ch == '-' ? -value : value;
            }
            if (ch == '(') {
                pos++;
                double value = expression();
                if (pos >= text.length() || text.charAt(pos) != ')') {
                    throw new IllegalArgumentException("missing ')' in " + text);
                }
                pos++;
                return value;
            }
            int start = pos;
            // The number scan takes digits, dots and E/e, and a sign only directly after E/e. So
            // "1e-3" is read as one number, while "1-3" stops at '-'.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                    || text.charAt(pos) == 'E' || text.charAt(pos) == 'e'
                    || (pos > start && (text.charAt(pos) == '-' || text.charAt(pos) == '+')
                        && (text.charAt(pos - 1) == 'E' || text.charAt(pos - 1) == 'e')))) {
                pos++;
            }
            // Nothing was consumed, as with "*2" or "2+)"; ch is the offending character.
            if (start == pos) {
                throw new IllegalArgumentException("unexpected '" + ch + "' in " + text);
            }
            // Text such as "1.2.3" or "e" makes parseDouble throw NumberFormatException, which is
            // an IllegalArgumentException.
            return Double.parseDouble(text.substring(start, pos));
        }
    }
}
