/*
 * RdpException subtype built from either a message or a wrapped cause.
 */
package net.renvatec.rdp;

public class RailException extends RdpException {

    private static final long serialVersionUID = 1L;

    public RailException(String msg) {
        super(msg);
    }

    public RailException(Throwable t) {
        super(t);
    }
}
