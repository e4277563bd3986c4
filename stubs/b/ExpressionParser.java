// Stand-in for the expression library's ExpressionParser (the library is not identified):
// parses formulas such as "2.5+2.0*1.8" with exp4j.
package b;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

public class ExpressionParser {

    public static Expression parse(String input) throws ParseException {
        net.objecthunter.exp4j.Expression expression;
        try {
            expression = new ExpressionBuilder(input).build();
        } catch (RuntimeException e) {
            // exp4j reports bad input with IllegalArgumentException and its subclasses
            throw new ParseException(e.getMessage(), e);
        }
        ValidationResult result = expression.validate();
        if (!result.isValid()) {
            throw new ParseException(String.valueOf(result.getErrors()), null);
        }
        return new Expression(expression);
    }
}
