/*
 * Callback that receives the new and the previous active portal when the active portal changes.
 */
package com.esri.agol;

import com.esri.agol.common.IPortalData;

public interface IPortalManagerListener {

	void activePortalChanged(IPortalData newActivePortal, IPortalData oldActivePortal);
}
