// Stand-in for the expression library's ParseException (the library is not identified): thrown
// when a formula cannot be parsed.
package b;

public class ParseException extends Exception {

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
