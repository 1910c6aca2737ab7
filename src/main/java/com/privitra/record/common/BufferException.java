/*
 * Checked exception carrying only a message.
 */
package com.privitra.record.common;

public class BufferException extends Exception {
    private static final long serialVersionUID = 1L;

    public BufferException(String message) {
        super(message);
    }
}
