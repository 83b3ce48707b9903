/*
 * AutoMed exception carrying a message, optionally with an underlying exception attached as its
 * cause via initCause.
 */
package uk.ac.ic.doc.automed.tml;

import uk.ac.ic.doc.automed.AutoMedException;

public class NotOptimisableException extends AutoMedException {

    public NotOptimisableException(String msg) {
        super(msg);
    }

    public NotOptimisableException(String msg, Exception e) {
        super(msg);
        this.initCause(e);
    }
}
