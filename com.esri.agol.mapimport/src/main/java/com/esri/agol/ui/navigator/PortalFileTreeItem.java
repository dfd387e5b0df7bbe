package com.esri.agol.ui.navigator;

import com.esri.core.portal.PortalItem;

/**
 * A portal item as shown in the portal navigator.
 */
public class PortalFileTreeItem {

	/**
	 * Set once by the constructor.
	 */
	private final PortalItem item;

	public PortalFileTreeItem(PortalItem item) {
		this.item = item;
	}

	public PortalItem getItem() {
		return item;
	}
}
