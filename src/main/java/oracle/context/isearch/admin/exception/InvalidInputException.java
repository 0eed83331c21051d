/*
 * Raised when a request parameter holds characters that are not allowed.
 */
package oracle.context.isearch.admin.exception;

public class InvalidInputException extends AdminException {

    public InvalidInputException(String message) {
        super(message);
    }
}
