/*
 * Base for command handlers that use the portal manager; getPortalManager looks it up in the
 * workbench services on each call instead of keeping it.
 */
package com.esri.agol.commands;

import com.esri.agol.IPortalManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;

public abstract class AbstractAGOLCommand extends AbstractHandler implements IElementUpdater {

	protected AbstractAGOLCommand(String id) {
	}

	protected IPortalManager getPortalManager() {
		return (IPortalManager) PlatformUI.getWorkbench().getService(IPortalManager.class);
	}
}
