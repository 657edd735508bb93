/*
 * Kinds of Place: City, District, Village, Neighbourhood, Road and POI.
 */
package com.telraren.remote.stubs;

public enum PlaceKind {
	City,District,Village,Neighbourhood,Road,POI;;
}
