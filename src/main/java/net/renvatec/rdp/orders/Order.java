/*
 * Empty marker interface; it declares no methods.
 */
package net.renvatec.rdp.orders;

public interface Order {
}
