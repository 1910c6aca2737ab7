package net.renvatec.rdp.interfaces;

/**
 * TS_AM_MEDIA_TYPE
 */
public class TsAmMediaType {
}
