/*
 * Shows a read-only combo that displays and edits the sync state of the inspected layer object
 * through the workbench's sync service. The combo's items are filled once. Its selection is
 * refreshed from the service whenever objects in the inspector input are added, removed or
 * changed, and choosing an entry writes that state back through the service.
 */
package com.esri.agol.featureservice;

import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;

import java.util.Collection;

import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class SyncStateInspector extends AbstractInspector<ICELayerObject> implements IMultiObjectListener<ICELayerObject> {
	/**
	 * Built from the enum values in declaration order, so a combo index equals the state's
	 * ordinal, which updateCombo and setState both rely on.
	 */
	final static String[] COMBO_ITEMS = ArrayUtilities.toStringArray(LayerSyncData.SyncState.values());
	Composite composite;
	Combo combo;

	@Override
	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<ICELayerObject> input) {
		composite = createComposite(parent, 3);
		new Label(composite, SWT.NONE).setText("Sync state");
		combo = new Combo(composite, SWT.READ_ONLY);
		combo.setItems(COMBO_ITEMS);
		combo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setState();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// The selection is filled before the listener is registered; disposeInspectorAdapter
		// removes the same listener again.
		updateCombo();
		getInput().addMultiObjectListener(this);
	}

	void updateCombo() {
		LayerSyncData.SyncState state;
		ICELayerObject obj = getInput().getObject();

		// The registered service is cast to the concrete FSSyncService class, so it must be of
		// that type.
		FSSyncService srv = (FSSyncService) PlatformUI.getWorkbench().getService(IFSSyncService.class);
		state = srv.getState(obj);

		combo.select(state == null ? -1 : state.ordinal()); // -1 == no selection
	}

	void setState() {
		ICELayerObject obj = getInput().getObject();
		FSSyncService srv = (FSSyncService) PlatformUI.getWorkbench().getService(IFSSyncService.class);
		// Maps the selected index back to the enum constant by ordinal; for example, index 2
		// becomes the third SyncState value.
		srv.setState(obj, LayerSyncData.SyncState.values()[combo.getSelectionIndex()]);
	}

	@Override
	public void disposeInspectorAdapter() {
		getInput().removeMultiObjectListener(this);
		composite.dispose();
	}

	@Override
	public void setFocus() {
	}

	@Override
	public boolean isDisposed() {
		return composite.isDisposed();
	}

	@Override
	public void objectsAdded(InspectorInput<ICELayerObject> obj, Collection<? extends ICELayerObject> added) {
		updateCombo();
	}

	@Override
	public void objectsRemoved(InspectorInput<ICELayerObject> obj, Collection<? extends ICELayerObject> removed) {
		updateCombo();
	}

	@Override
	public void objectsChanged(InspectorInput<ICELayerObject> obj) {
		updateCombo();
	}
}
