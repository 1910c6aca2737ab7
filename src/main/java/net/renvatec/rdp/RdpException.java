/*
 * Checked exception that RailException and RedirectException extend, built with a message, a
 * cause, or neither.
 */
package net.renvatec.rdp;

public class RdpException extends Exception {

    private static final long serialVersionUID = 2839110732850220601L;

    public RdpException() {
        super();
    }

    public RdpException(String msg) {
        super(msg);
    }

    public RdpException(Throwable t) {
        super(t);
    }
}
