/*
 * Shows a dialog where the user drags a rectangle on a map page inside a browser widget and picks
 * basemap, elevation and OpenStreetMap download options, all held in one DownloadParameters
 * object. The page is served by a local HTTP server that the constructor starts. Widgets and the
 * page stay in step through IUpdater callbacks registered on that object's field adapters: a
 * bounds change re-checks the OK button, a map type change calls the page's JavaScript, and size
 * fields refresh their labels. On OK the extent is projected into the scene coordinate system and
 * checked against the scene. A DownloadJob then runs under a progress dialog.
 */
package com.esri.agol.mapimport;

import com.procedural.cemodel.CEAbstractLayerImporter;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.cityengine.UpdateCheck;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;

import org.corebounce.adapters.IntegerAdapter;
import org.corebounce.adapters.NumberAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IUpdater;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.rcp.Log;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class GetMapTextureDialog extends TitleAreaDialog {

	private static final Log log = Activator.getDefault().log;
	/**
	 * Shared by all dialog instances and set by each successful close, whether by OK or Cancel.
	 * The constructor initializes a new dialog's parameters from it, so the last choices reappear.
	 */
	private static DownloadParameters lastParameters;

	private static final String DIALOG_SETTINGS_SECTION = "GetMapTextureDialog";

	/**
	 * Labels of these fields are measured in createDialogArea. The widest one sets the label width
	 * passed to each labelled widget, so labels line up across groups.
	 */
	private static final String[] SIZE_CALCULATION_FIELDS = new String[] {
			DownloadParameters.F_MAP_TYPE,
			DownloadParameters.F_GET_ELEVATION,
			DownloadParameters.F_OSM_DOWNLOAD_NETWORKS,
			DownloadParameters.F_OSM_DOWNLOAD_POLYGONS,
			DownloadParameters.BASEMAP_GROUP_PREFIX + '.' + DownloadParameters.F_IMAGE_SIZE
	};

	private DownloadParameters parameters;

	private HTTPServer server;

	private CEModel model;

	private Browser browser;

	/**
	 * Holds every IUpdater this dialog registers with a field adapter.
	 */
	private ArrayList<IUpdater> updaters = new ArrayList<>();

	/**
	 * EPSG:3857 map system. It is the bounds system when the scene has none, and it is also handed
	 * to the bounds updater and the page configuration.
	 */
	private CoordSys mapCoordSys;

	/**
	 * Stays null until addElevationNotAvailableInfo runs during createDialogArea, which is why
	 * disableElevation checks it.
	 */
	private Composite elevationNotAvailableInfo;

	/**
	 * Box around the scene's current contents, taken once at construction and widened by the
	 * selected extent in each validateExtent call.
	 */
	private C3DBoundingBox sceneBB;

	public GetMapTextureDialog(Shell parentShell) throws ProjectionException {
		super(parentShell);
		model = CEModelProvider.getDefault().getCurrentModel();

		mapCoordSys = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "EPSG:3857");
		// Bounds are kept in the scene coordinate system when the scene already has one, otherwise
		// in the map system.
		parameters = new DownloadParameters(model.hasSceneCS() ? model.getSceneCS() : mapCoordSys);
		if (lastParameters != null) {
			parameters.init(lastParameters);
		}
		sceneBB = CEAbstractLayerImporter.getSceneBoundingBox(model);
		// Started before the dialog area is built. createDialogArea loads the page once the server
		// reports it has started, and close stops it.
		server = new HTTPServer();
		server.start();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Get map data");
		setTitle("Get map data");
		setMessage("Drag rectangle to select extent to download");

		Composite container = (Composite) super.createDialogArea(parent);

		browser = new Browser(container, SWT.NONE);

		GridData gdBrowser = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdBrowser.heightHint = 600;
		gdBrowser.widthHint = 600;
		browser.setLayoutData(gdBrowser);
		browser.setJavascriptEnabled(true);

		Composite controlArea = new Composite(container, SWT.NONE);
		controlArea.setLayout(new GridLayout());
		controlArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		int labelWidth = 0;
		for (String field : SIZE_CALCULATION_FIELDS) {
			labelWidth = Math.max(labelWidth, TextUtilities.getStringWidthInPixels(
					ObjectAdapterFactory.getLabel(parameters.getFieldInfo(field), field), controlArea));
		}

		ObjectAdapterFactory.createBoundsUI(controlArea,
				DownloadParameters.F_BOUNDS, parameters,
				1, labelWidth);

		Group basemapGroup = createGroup(controlArea, "Basemap");
		ObjectAdapterFactory.createCombo(basemapGroup, DownloadParameters.F_MAP_TYPE,
				parameters, 2, labelWidth);

		// Filler...
		new Label(basemapGroup, SWT.NONE).setLayoutData(
				new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		createResolutionWidgets(basemapGroup, DownloadParameters.BASEMAP_GROUP_PREFIX, labelWidth);

		addTermsLink(basemapGroup, "url.terms.basemap");

		Group elevationGroup = createGroup(controlArea, "Esri World Elevation");

		addElevationNotAvailableInfo(elevationGroup);

		ObjectAdapterFactory.createCheckbox(elevationGroup,
				DownloadParameters.F_GET_ELEVATION, parameters,
				3, labelWidth);

		createResolutionWidgets(elevationGroup, DownloadParameters.ELEVATION_GROUP_PREFIX, labelWidth);

		addTermsLink(elevationGroup, "url.terms.elevation");

		Group osmGroup = createGroup(controlArea, "OpenStreetMap");
		ObjectAdapterFactory.createCheckbox(osmGroup,
				DownloadParameters.F_OSM_DOWNLOAD_NETWORKS, parameters,
				3, labelWidth);
		ObjectAdapterFactory.createCheckbox(osmGroup,
				DownloadParameters.F_OSM_DOWNLOAD_POLYGONS, parameters,
				2, labelWidth);

		addTermsLink(osmGroup, "url.terms.openstreetmap");

		try {
			// Ties the bounds field to the map page. If the map coordinate system cannot be built,
			// this updater is left out and an error dialog is shown, but the rest of the dialog is
			// still created.
			BoundsUpdater updater = new BoundsUpdater(parameters, browser, mapCoordSys);
			parameters.getFieldInfo(DownloadParameters.F_BOUNDS).getAdapter().register(updater);
			updaters.add(updater);
		} catch (ProjectionException e) {
			log.severeDialog("Could not find map coordinate system", e);
		}

		new GetConfigurationFunction(browser, parameters, model, mapCoordSys);

		// Sends the chosen basemap's JavaScript identifier to the page. For example, choosing
		// SATELLITE runs mapselection.setBasemap('satellite');.
		IUpdater updater = new IUpdater() {

			@Override
			public void redraw(AbstractAdapter<?> adapter) {
				browser.execute("mapselection.setBasemap('" + parameters.getMapType().jsApiType + "');");
			}
		};
		parameters.getFieldInfo(DownloadParameters.F_MAP_TYPE).getAdapter().register(updater);
		updaters.add(updater);

		// Each bounds change re-evaluates whether OK may be pressed.
		updater = new IUpdater() {

			@Override
			public void redraw(AbstractAdapter<?> adapter) {
				updateButtonState();
			}
		};
		parameters.getFieldInfo(DownloadParameters.F_BOUNDS).getAdapter().register(updater);
		updaters.add(updater);

		// The page URL needs the server's local port, which is known only once the server is up.
		// runWhenStarted also handles a server that has already started.
		server.runWhenStarted(new Runnable() {

			@Override
			public void run() {
				browser.setUrl("http://localhost:" + server.getLocalPort());
			}
		});
		return container;
	}

	/**
	 * Builds the hint shown when elevation cannot be downloaded. It spans three columns but is
	 * excluded from layout while elevation is enabled, until disableElevation brings it in.
	 */
	private void addElevationNotAvailableInfo(Group elevationGroup) {
		elevationNotAvailableInfo = new Composite(elevationGroup, SWT.NONE);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		gd.horizontalIndent = 8;
		gd.exclude = parameters.isElevationEnabled();
		elevationNotAvailableInfo.setLayoutData(gd);

		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		elevationNotAvailableInfo.setLayout(gl);
		
		Label label = new Label(elevationNotAvailableInfo, SWT.NONE);
		label.setText("Elevation data is only available for subscribed users or organizational accounts.");
		label.setFont(SWTUtilities.deriveFont(label.getFont(), SWT.ITALIC));

		addLink(elevationNotAvailableInfo, "url.arcgisonline.trial", "Get free trial", 1);
	}

	private Group createGroup(Composite controlArea, String label) {
		Group group = new Group(controlArea, SWT.NONE);
		group.setText(label);

		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return group;
	}

	/**
	 * Adds one resolution row for the group whose fields share the given prefix, for example
	 * BASEMAP_GROUP_PREFIX plus ".resolution". The row has a preset combo, a text box for a custom
	 * value, and a label pair showing the computed image size.
	 */
	private void createResolutionWidgets(Composite group, String prefix, int labelWidth) {
		Control combo = ObjectAdapterFactory.createCombo(group,
				prefix + "." + DownloadParameters.F_RESOLUTION,
				parameters, 2, labelWidth);

		FieldInfo info = parameters.getFieldInfo(prefix + "." + DownloadParameters.F_CUSTOM_RESOLUTION);

		Managed<Text> custom = new Managed<Text>(new Text(group, SWT.BORDER));
		custom.get().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		// The custom field's fixed minimum and maximum flags must hold Numbers. They bound the
		// integer typed into the text box, which is shown with zero decimal digits.
		double min = ((Number) info.get(Flags.Flag.FIXED_MINIMUM)).doubleValue();
		double max = ((Number) info.get(Flags.Flag.FIXED_MAXIMUM)).doubleValue();

		((IntegerAdapter) info.getAdapter()).register(custom.get(), new NumberAdapter.DigitsSetText(0), min, max);

		ObjectAdapterFactory.addVerifyListeners(info.getFlags(), custom);

		String imageSize = prefix + "." + DownloadParameters.F_IMAGE_SIZE;
		FieldInfo size = parameters.getFieldInfo(imageSize);

		Label resultStringLabel = new Label(group, SWT.NONE);
		GridData gd = new GridData(labelWidth, SWT.DEFAULT);
		gd.horizontalIndent = 8;
		resultStringLabel.setLayoutData(gd);
		resultStringLabel.setText(ObjectAdapterFactory.getLabel(size, imageSize));

		final Label resultLabel = new Label(group, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.horizontalIndent = 8;
		resultLabel.setLayoutData(gd);

		// Puts the string form of the image size value into the result label whenever that adapter
		// redraws.
		IUpdater sizesUpdater = new IUpdater() {

			@Override
			public void redraw(AbstractAdapter<?> adapter) {
				resultLabel.setText(adapter.get().toString());
			}
		};
		size.getAdapter().register(sizesUpdater);
		updaters.add(sizesUpdater);

		// Comes after the updater is registered, so the size label can be filled at once rather
		// than on the first change.
		size.update();

		ObjectAdapterFactory.associatedControl(combo, resultStringLabel);
		ObjectAdapterFactory.associatedControl(combo, resultLabel);
	}

	private void addTermsLink(Composite group, final String urlKey) {
		addLink(group, urlKey, "Terms of use", SWT.RIGHT);
	}

	/**
	 * Opens the URL stored under urlKey in the application's URL table in a workbench browser. An
	 * unknown key does nothing, and a browser failure is only logged as a warning.
	 */
	private void addLink(Composite group, final String urlKey, String text, int hAlignment) {
		Hyperlink link = new Hyperlink(group, SWT.NONE);
		link.setText(text);
		link.setLayoutData(new GridData(hAlignment, SWT.BEGINNING, true, false));
		link.setUnderlined(true);

		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				try {
					URL url = UpdateCheck.getURLs().get(urlKey);
					if (url != null) {
						PlatformUI.getWorkbench().getBrowserSupport().createBrowser("www.esri.com/cityengine").openURL(url);
					}
				} catch (PartInitException e1) {
					log.warning("Failed to open url in browser " + urlKey, e1);
				}
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Done here rather than in createDialogArea because getButton returns the OK button only
		// once the button bar exists.
		updateButtonState();
		getShell().setMinimumSize(400, 700);
	}

	@Override
	public boolean close() {
		// Only a close that succeeds stores the parameters and shuts down the server. A vetoed
		// close leaves both in place.
		boolean ret = super.close();
		if (ret) {
			lastParameters = parameters;
			server.stop();
			server.dispose();
		}
		return ret;
	}

	@Override
	protected void okPressed() {

		// A rejected extent or a failed download leaves the dialog open with a message, as does a
		// UserDoesntWantACoordinateSystemException from the model. A finished or cancelled
		// download closes it.
		try {
			double[] mapServiceBounds = parameters.getMapServiceBounds();
			CoordSys sceneCS = model.getSceneCS();
			// With no scene system yet, a UTM system is proposed from the extent's centre. For
			// example, bounds {0, 0, 1000, 2000} give centre (500, 1000), which is unprojected to
			// longitude and latitude degrees to pick the zone. If projection fails, the proposal
			// stays null and getSceneCS is asked without one.
			if (sceneCS == null) {
				CoordSys utmCS = null;
				try {
					double[] lon = new double[1];
					double[] lat = new double[1];
					lon[0] = (mapServiceBounds[0] + mapServiceBounds[2]) / 2.0;
					lat[0] = (mapServiceBounds[1] + mapServiceBounds[3]) / 2.0;

					parameters.getBboxCoordSys().unproject2DLonLatDeg(lon, lat);

					utmCS = CoordSysFactory.getUTM_CSforLonLat(lon[0], lat[0]);
				} catch (ProjectionException pe) {
					log.warning("Failed to get coordinate system proposal", pe);
				}
				sceneCS = model.getSceneCS(utmCS);
			}

			double[] sceneBounds = CEAbstractLayerImporterWithCleanup.toWorld(mapServiceBounds, null, parameters.getBboxCoordSys(), sceneCS);
			C3DBoundingBox sceneCoordSystemBB = new C3DBoundingBox();
			sceneCoordSystemBB.add(sceneBounds);

			Tuple2<C3DBoundingBox, CoordSys> t = new Tuple2<C3DBoundingBox, CoordSys>(sceneCoordSystemBB, sceneCS);

			final String msg1 = "The data extent is too large. Reduce the extent of the data.";
			// An extent too large for the scene origin is cancelled here, keeping the dialog open
			// so the user can shrink it.
			if (CEAbstractLayerImporter.adjustOriginSceneTooLarge(model, t)) {
				CEAbstractLayerImporter.cancelWobble(msg1);
				return;
			}

			final String msg2 = "The data is located too far from the current scene's contents.";
			// Otherwise the origin is adjusted and the system is set. A false result means the
			// extent lies too far from the existing content.
			if (!CEAbstractLayerImporter.adjustOriginAndSetCS(model, t)) {
				CEAbstractLayerImporter.cancelWobble(msg2);
				return;
			}

			DownloadJob job = new DownloadJob(model, parameters);
			ProgressMonitorDialog dlg = new ProgressMonitorDialog(getShell());
			// Runs the download forked and cancellable, so its failures arrive as
			// InvocationTargetException.
			dlg.run(true, true, job);

			super.okPressed();

		} catch (CEModel.UserDoesntWantACoordinateSystemException e) {
			MessageDialog.openInformation(getShell(), "", "You must select a scene coordinate system to continue.");
		} catch (InvocationTargetException e) {
			MessageDialog.openInformation(getShell(), "", e.getCause().getMessage());
		} catch (ProjectionException e) {
			MessageDialog.openInformation(getShell(), "", e.getMessage());
		} catch (InterruptedException e) {
			// Cancelling the download still closes the dialog.
			super.okPressed();
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Without a scene system, only the third and fourth bounds values are tested, and both must be
	 * positive. For example, bounds {x, y, 0, 500} keep OK disabled. With a scene system,
	 * validateExtent decides.
	 */
	protected  void updateButtonState() {
		double[] bbData = parameters.getBounds();
		if (model.hasSceneCS()) {
			validateExtent();
		} else {
			boolean enabled = bbData[2] > 0 && bbData[3] > 0;

			getButton(IDialogConstants.OK_ID).setEnabled(enabled);
		}
	}

	/**
	 * Enables OK only when the extent is non-empty, with max above min on both axes. It also
	 * converts the extent to render coordinates around the model origin and requires that the
	 * scene box widened by it would not need too large an origin adjustment. A null error message
	 * clears an earlier one, and projection errors disable OK and show their message.
	 */
	protected void validateExtent() {
		try {
			double[] mapServiceBounds = parameters.getMapServiceBounds();
			if (mapServiceBounds[2] > mapServiceBounds[0] && mapServiceBounds[3] > mapServiceBounds[1])
			{
				float[] renderBounds = CEAbstractLayerImporterWithCleanup.toRender(
						mapServiceBounds, null, model.getOrigin(), parameters.getBboxCoordSys(),
						model.getSceneCS(), false);
				C3DBoundingBox testBB = new C3DBoundingBox(sceneBB);
				testBB.add(renderBounds);

				boolean inBounds = !C3DOrigin.adjustOriginTooLarge(testBB);

				getButton(IDialogConstants.OK_ID).setEnabled(inBounds);
				setErrorMessage(inBounds ? null : "Selected region is out of bounds of current coordinate system. Open an empty scene or a scene with a fitting coordinate system.");
			} else {
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
		} catch (ProjectionException e1) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			setErrorMessage(e1.getMessage());
		}
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// JFace stores the dialog's size and position in this named section, which is created on
		// first use.
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(DIALOG_SETTINGS_SECTION);
		if (section == null) {
			section = settings.addNewSection(DIALOG_SETTINGS_SECTION);
		}
		return section;
	}

	/**
	 * Turns elevation off and reveals the hint. Before the dialog area exists, only the parameters
	 * change.
	 */
	public void disableElevation() {
		parameters.disableElevation();
		
		if (elevationNotAvailableInfo != null) {
			((GridData) elevationNotAvailableInfo.getLayoutData()).exclude = false;
			getShell().layout(new Control[] {elevationNotAvailableInfo});
		}
	}

}
