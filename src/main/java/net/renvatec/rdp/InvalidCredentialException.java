/*
 * Checked exception wrapping a cause, with public dnsDomain, nbDomain and nbComputer fields the
 * constructor leaves null.
 */
package net.renvatec.rdp;

public class InvalidCredentialException extends Exception {

    private static final long serialVersionUID = 1L;

    public String dnsDomain;
    public String nbDomain;
    public String nbComputer;

    public InvalidCredentialException(Throwable t) {
        super(t);
    }
}
