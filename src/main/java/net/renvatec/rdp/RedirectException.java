/*
 * RdpException subtype with only the implicit constructor, so it carries no message or cause.
 */
package net.renvatec.rdp;

public class RedirectException extends RdpException {

    private static final long serialVersionUID = 1L;
}
