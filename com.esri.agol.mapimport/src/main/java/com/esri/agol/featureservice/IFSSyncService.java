/*
 * Declares no methods; implementing it adds no behavior.
 */
package com.esri.agol.featureservice;

public interface IFSSyncService {
}
