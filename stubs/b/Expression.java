// Stand-in for the expression library's Expression (the library is not identified): a parsed
// formula, evaluated by exp4j.
package b;

public class Expression {

    private final net.objecthunter.exp4j.Expression mExpression;

    Expression(net.objecthunter.exp4j.Expression expression) {
        mExpression = expression;
    }

    public double evaluate() {
        return mExpression.evaluate();
    }
}
