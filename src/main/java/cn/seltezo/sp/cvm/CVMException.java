/*
 * Checked exception with the four usual constructors, each handing its message, cause or both
 * straight to Exception.
 */
package cn.seltezo.sp.cvm;

public class CVMException extends Exception {
    private static final long serialVersionUID = 753205202233074011L;

    public CVMException() {
    }

    public CVMException(String message) {
        super(message);
    }

    public CVMException(Throwable cause) {
        super(cause);
    }

    public CVMException(String message, Throwable cause) {
        super(message, cause);
    }
}
