/*
 * Raised when the database refuses an admin object's values; it carries the back-end error stack.
 */
package oracle.context.isearch.admin.exception;

public class DBSetException extends AdminException {

    public DBSetException() {
    }
}
