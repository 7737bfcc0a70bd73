package com.ixvatro.efa.gis;

/**
 * A street (GIS type STREETNAME); its route is the course of the street.
 */
public class Street extends GISObject {
}
