/*
 * Holds a structured address whose Road links upward through Place parents, with helpers that find
 * the city, the district or the whole chain.
 */
package com.telraren.remote.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class StructuralAddress extends StubBase {

	public Place Road;
	public String BuildingNumber;
	public String UnitName;
	public int Level;
	public String FlatNumber;

	public StructuralAddress() {
	};

	public StructuralAddress(SoapObject soapObject) {
		super(soapObject);
	}

	/**
	 * Returns the topmost ancestor of the road; both Road and its Parent must be non-null.
	 */
	public Place getCity() {
		Place p = Road.Parent;
		while (p.Parent != null) {
			p = p.Parent;
		}
		return p;
	}

	/**
	 * Returns the nearest ancestor whose Kind is District, or null if there is none; the road
	 * itself is never tested.
	 */
	public Place getDistrict() {
		Place p = Road;
		while (p != null) {
			p = p.Parent;
			if (p != null && p.Kind == PlaceKind.District) {
				break;
			}
		}
		return p;
	}

	/**
	 * Built on first use and then reused, so later changes to Road are not reflected.
	 */
	private List<Place> _hierachy;

	// Places from the topmost parent down to the road
	public List<Place> getHierarcycalPlaces() {
		if (_hierachy == null) {
			_hierachy = new ArrayList<Place>();

			// Road must be non-null; a road with no parent gives a one-element list.
			Place p = Road;
			do {
				_hierachy.add(p);
				p = p.Parent;
			} while (p != null);
			Collections.reverse(_hierachy);
		}
		return _hierachy;
	}

}
