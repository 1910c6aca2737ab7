package net.renvatec.rdp.interfaces;

/**
 * GEOMETRY_INFO
 */
public class GeometryInfo {
}
