// Stand-in for the CityEngine PRT client's IAttributeObject: an object carrying attributes.
package com.esri.prt.clients.ce;

public interface IAttributeObject {
}
