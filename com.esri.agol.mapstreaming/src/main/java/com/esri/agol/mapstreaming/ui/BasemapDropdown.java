/*
 * A workbench toolbar combo that lists basemap replacer factories gathered from two sources: a
 * null source and a map-server source for the active portal. Choosing an entry creates a replacer
 * from the matching factory and runs it, showing an error dialog when that fails with
 * MapStreamingException. A listener follows portal-manager and portal-status events; each event
 * rebuilds the map-server source and refills the combo, so combo positions and the factory list
 * are always rebuilt together.
 */
package com.esri.agol.mapstreaming.ui;

import com.esri.agol.IPortalManager;
import com.esri.agol.IPortalManagerListener;
import com.esri.agol.common.IPortalData;
import com.esri.agol.common.IPortalStatusListener;
import com.esri.agol.mapstreaming.Activator;
import com.esri.agol.mapstreaming.IBasemapReplacerSource;
import com.esri.agol.mapstreaming.MapServerSource;
import com.esri.agol.mapstreaming.MapStreamingException;
import com.esri.agol.mapstreaming.NullReplacerSource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.corebounce.rcp.Log;
import org.corebounce.ui.CBCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class BasemapDropdown extends WorkbenchWindowControlContribution {

	private CBCombo listCombo;
	private List<IBasemapReplacerSource.IBasemapReplacerFactory> pixmapReplacerFactories;
	private ReplaceMapSelectionListener selectionListener = new ReplaceMapSelectionListener();
	private UpdateBasemapListListener portalChangeListener = new UpdateBasemapListListener();

	/**
	 * Slot 1 is replaced on every portal event while slot 0 stays fixed; the array order sets the
	 * order of combo entries.
	 */
	private final IBasemapReplacerSource[] allSources = new IBasemapReplacerSource[] { //
			new NullReplacerSource(), //
			MapServerSource.createWithActivePortal() //
	};

	@Override
	protected Control createControl(Composite parent) {
		listCombo = new CBCombo(parent, SWT.DROP_DOWN | SWT.FLAT);
		listCombo.addSelectionListener(selectionListener);

		IPortalManager pMgr = (IPortalManager) PlatformUI.getWorkbench().getService(IPortalManager.class);
		pMgr.addListener(portalChangeListener);
		pMgr.getActivePortal().addPortalStatusListener(portalChangeListener);
		// Filling the combo through the change handler with no old portal means nothing is removed
		// before the first fill.
		portalChangeListener.activePortalChanged(pMgr.getActivePortal(), null);

		return listCombo;
	}

	@Override
	public void dispose() {
		IPortalManager pMgr = (IPortalManager) PlatformUI.getWorkbench().getService(IPortalManager.class);
		pMgr.removeListener(portalChangeListener);
		// Unregisters from whichever portal is active at dispose time.
		pMgr.getActivePortal().removePortalStatusListener(portalChangeListener);
		listCombo.removeSelectionListener(selectionListener);
		super.dispose();
	}

	private class ReplaceMapSelectionListener implements SelectionListener {

		@Override
		public void widgetSelected(SelectionEvent e) {
			int index = listCombo.getSelectionIndex();
			// Relies on combo entries and pixmapReplacerFactories sharing the same order, which
			// updateComboEntries keeps.
			IBasemapReplacerSource.IBasemapReplacerFactory replacerFactory = pixmapReplacerFactories.get(index);
			try {
				// Only MapStreamingException is caught and shown; other exceptions from create or
				// replace propagate.
				replacerFactory.create().replace();
			} catch (MapStreamingException e1) {
				Log.get(Activator.getDefault()).severeDialog("Could not connect to Base Map Server.", e1);
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

	}

	private void updateComboEntries() {
		// Clearing first keeps the combo from holding entries of an earlier factory list.
		listCombo.removeAll();

		pixmapReplacerFactories = Arrays.stream(allSources) //
				.flatMap(x -> x.getAvailableFactories().stream()) //
				.collect(Collectors.toList());

		for (IBasemapReplacerSource.IBasemapReplacerFactory factory : pixmapReplacerFactories) {
			listCombo.add(factory.getName());
		}
	}

	private class UpdateBasemapListListener implements IPortalManagerListener, IPortalStatusListener {

		@Override
		public void activePortalChanged(IPortalData newActivePortal, IPortalData oldActivePortal) {
			// Moves the status subscription from the old portal to the new one, so status events
			// come only from the active portal.
			if (oldActivePortal != null) {
				oldActivePortal.removePortalStatusListener(this);
			}
			if (newActivePortal != null) {
				newActivePortal.addPortalStatusListener(this);
			}
			allSources[1] = MapServerSource.createWithActivePortal();
			updateComboEntries();
		}

		@Override
		public void statusChanged(IPortalData portal) {
			// A status change on the active portal rebuilds the source and entries just like a
			// portal switch.
			allSources[1] = MapServerSource.createWithActivePortal();
			updateComboEntries();
		}

	}

}
