// Stand-in for CityEngine's user actions: the host's stdin commands (menu clicks, selections, scene edits, terrain import, viewport).
package com.procedural.cityengine;

import static com.procedural.cityengine.CityEngine.WB;

import com.esri.core.extensions.XPortal;
import com.esri.core.portal.PortalItem;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.ceattribute.PixmapAttribute;
import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CEAbstractLayerImporter;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CELayerFactory;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.ceui.LayerOperations;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ToFromWorldPCSDouble2D;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.Tuple2;
import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.operations.OperationManager;
import org.corebounce.threads.JobUtilities;
import org.corebounce.ui.WidgetFactory.Location;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.preferences.IPreferenceResetter;
import org.corebounce.video.RGB8Frame;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;
import org.w3c.dom.Element;

final class Commands {
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	static void run(String line) {
		System.out.println("> " + line);
		List<String> a = new ArrayList<>();
		for (Matcher m = TOKEN.matcher(line); m.find();) a.add(m.group(1) != null ? m.group(1) : m.group(2));
		String rest = line.substring(a.get(0).length()).trim();
		try {
			switch (a.get(0)) {
			case "run" -> runCommand(a.get(1));
			case "select" -> select(a.get(1), rest.substring(a.get(1).length()).trim());
			case "attr" -> edit("Set Attribute", "setAttribute", shape(a.get(1), a.get(2)), a.get(3), value(a.get(4)));
			case "move" -> edit("Move", "move", shape(a.get(1), a.get(2)), Double.parseDouble(a.get(3)), Double.parseDouble(a.get(4)));
			case "delete" -> edit("Delete", "delete", shape(a.get(1), a.get(2)));
			case "add" -> add(layer(a.get(1)), a.subList(2, a.size()));
			case "undo" -> undo();
			case "terrain" -> terrain(a.get(1), a.get(2), Double.parseDouble(a.get(3)), Double.parseDouble(a.get(4)),
					Double.parseDouble(a.get(5)), Double.parseDouble(a.get(6)));
			case "inspect" -> inspect(shape(a.get(1), a.get(2)));
			case "basemap" -> basemap(rest);
			case "texture" -> texture(layer(a.get(1)), new File(a.get(2)));
			case "scene" -> scene();
			case "reset-preferences" -> {
				for (Element r : CityEngine.extensions("com.procedural.cityengine.preferenceResetters")) {
					((IPreferenceResetter) CityEngine.create(r, "class")).resetPreferences();
					System.out.println("preferences reset by " + r.getAttribute("class"));
				}
			}
			case "quit" -> {
				System.out.println("bye");
				WB.getShell().dispose();
			}
			default -> System.out.println("unknown command " + a.get(0));
			}
		} catch (Exception e) {
			System.out.println("error: " + e);
			e.printStackTrace();
		}
	}

	private static CEModel model() {
		return CEModelProvider.getDefault().getCurrentModel();
	}

	private static CELayer layer(String label) {
		for (CELayer l : model().getLayers())
			if (label.equals(l.getLabel())) return l;
		throw new IllegalArgumentException("no layer " + label);
	}

	/** A shape of a layer by UUID or label. */
	private static AbstractDerivableSource shape(String layer, String shape) {
		for (ICELayerObject o : layer(layer).getObjects())
			if (shape.equals(o.getUUID().toString())) return (AbstractDerivableSource) o;
		for (ICELayerObject o : layer(layer).getObjects())
			if (shape.equals(o.getLabel())) return (AbstractDerivableSource) o;
		throw new IllegalArgumentException("no shape " + shape + " in layer " + layer);
	}

	private static Object value(String text) {
		if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return text;
		}
	}

	/** Executes the handler of a command as a menu click does; a disabled handler is not run. */
	private static void runCommand(String id) throws Exception {
		try {
			System.out.println("run " + id + ": result " + WB.executeCommand(id, null));
		} catch (NotEnabledException e) {
			System.out.println("run " + id + ": disabled");
		} catch (NotDefinedException e) {
			System.out.println("run " + id + ": no such command");
		}
	}

	private static void select(String kind, String what) throws Exception {
		if (kind.equals("item")) {
			Class<?> manager = Class.forName("com.esri.agol.IPortalManager"), portalData = Class.forName("com.esri.agol.common.IPortalData");
			Object active = manager.getMethod("getActivePortal").invoke(WB.getService(manager));
			PortalItem item = PortalItem.fetchItem((XPortal) portalData.getMethod("getPortal").invoke(active), what);
			WB.setSelection(new StructuredSelection(Class.forName("com.esri.agol.ui.navigator.PortalFileTreeItem")
					.getConstructor(PortalItem.class).newInstance(item)));
			System.out.println("selected item " + item.getItemId() + " \"" + item.getTitle() + "\" " + item.getUrl());
		} else {
			List<CELayer> layers = new ArrayList<>();
			for (String label : what.split(","))
				layers.add(layer(label.trim()));
			WB.setSelection(new StructuredSelection(layers));
			System.out.println("selected layers " + layers);
		}
	}

	/** A scene edit: an undoable operation of the model's operation factory, executed on the operation history. */
	private static void edit(String label, String method, Object... params) throws Exception {
		Method m = null;
		for (Method x : CEMeshLayer.class.getMethods())
			if (x.getName().equals(method)) m = x;
		System.out.println(label + ": " + WorkbenchUtilities.getOperationHistory().execute(OperationManager.getOperationFactory(CEModel.class)
				.newOperation(m, label, IOperationHistory.GLOBAL_UNDO_CONTEXT, params), null, null).getMessage());
	}

	private static void add(CELayer layer, List<String> points) throws Exception {
		double[] xz = new double[2 * points.size()];
		for (int i = 0; i < points.size(); i++) {
			String[] p = points.get(i).split(",");
			xz[2 * i] = Double.parseDouble(p[0]);
			xz[2 * i + 1] = Double.parseDouble(p[1]);
		}
		edit("Add Shape", "add", layer, xz);
		System.out.println("added shape " + layer.getObjects().get(layer.getObjects().size() - 1).getUUID());
	}

	private static void undo() throws Exception {
		IOperationHistory history = WorkbenchUtilities.getOperationHistory();
		IUndoableOperation op = history.getUndoOperation(IOperationHistory.GLOBAL_UNDO_CONTEXT);
		if (op == null) System.out.println("nothing to undo");
		else System.out.println("undo " + op.getLabel() + ": " + history.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null).getMessage());
	}

	/** CityEngine's terrain import of a flat heightmap over an extent of a CS; sets the scene CS when it has none. */
	private static void terrain(String label, String code, double west, double south, double east, double north) throws Exception {
		CEModel model = model();
		CoordSys cs = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, code);
		if (cs == null) throw new IllegalArgumentException("unknown CS " + code);
		// like CityEngine, a geographic CS proposes the UTM zone at the center as scene CS
		CoordSys proposal = cs.isPCS() ? cs : CoordSysFactory.getUTM_CSforLonLat((west + east) / 2, (south + north) / 2);
		double[] wc = new ToFromWorldPCSDouble2D(cs, model.getSceneCS(proposal)).toWC(new double[] { west, north, east, south });
		C3DBoundingBox box = new C3DBoundingBox();
		box.add(wc);
		if (!CEAbstractLayerImporter.adjustOriginAndSetCS(model, new Tuple2<>(box, proposal))) {
			System.out.println("terrain " + label + ": " + CEAbstractLayerImporter.WOBBLE_MSG_GEOREF);
			return;
		}
		CEFunctionAttributeLayer layer = CELayerFactory.createLayer(CEFunctionAttributeLayer.class);
		layer.setLabel(label);
		new HeightmapAttribute(layer, null, null, new double[] { wc[0], wc[2], wc[3] - wc[0], wc[5] - wc[2], Location.NORTH_WEST.ordinal() },
				"attr elevation = 0");
		LayerOperations.addLayer(OperationManager.OP.COMMIT, model, new LayerOperations.NewState(model, layer));
		System.out.println("terrain " + label + " added");
	}

	/** Opens each registered inspector that applies to the shape; the model's changes refresh it until its window closes. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void inspect(ICELayerObject shape) throws Exception {
		for (Element e : CityEngine.extensions("com.procedural.cityengine.inspectors")) {
			if (!Class.forName(e.getAttribute("objectClass")).isInstance(shape)) {
				System.out.println("inspector " + e.getAttribute("id") + " does not apply to " + shape.getUUID());
				continue;
			}
			InspectorInput input = new InspectorInput<>(shape);
			Inspector inspector = new Inspector(WB.getShell(), (AbstractInspector) CityEngine.create(e, "class"), input);
			Runnable show = () -> {
				StringBuilder text = new StringBuilder();
				texts(inspector.getShell(), text);
				System.out.println("inspector " + e.getAttribute("id") + " on " + shape.getUUID() + ":" + text);
			};
			ChangeCore<CEModel> core = model().getChangeCore();
			IChangeUnit<CEModel> unit = new IChangeUnit<>() {
				@Override
				public boolean addChange(Change change, CEModel source, Object value, Collection<? extends Object> objects) {
					return false;
				}

				@Override
				public void commitChanges() { // after the whole edit, as the viewport's refresh
					WB.getDisplay().asyncExec(() -> {
						if (inspector.getShell().isDisposed()) return;
						if (shape.getLayer() == null) { // deleted: it leaves the selection, CityEngine's inspector drops it
							inspector.getShell().dispose();
							return;
						}
						input.fireChanged();
						show.run();
					});
				}
			};
			core.insert(unit, ChangeCore.ANY_CHANGE);
			inspector.getShell().addListener(SWT.Dispose, x -> {
				core.remove(unit);
				System.out.println("inspector " + e.getAttribute("id") + " closed");
			});
			show.run();
		}
	}

	private static void texts(Composite parent, StringBuilder text) {
		for (Control c : parent.getChildren())
			if (c instanceof Label) text.append(' ').append(((Label) c).getText());
			else if (c instanceof Combo) text.append(" [").append(((Combo) c).getText()).append(']');
			else if (c instanceof Composite) texts((Composite) c, text);
	}

	/** Picks an entry of the toolbar's dropdown as a user would and waits for the jobs it started. */
	private static void basemap(String entry) throws Exception {
		for (ToolItem t : CityEngine.toolBar.getItems())
			if (t.getControl() instanceof Combo) {
				Combo combo = (Combo) t.getControl();
				int i = combo.indexOf(entry);
				if (i < 0) {
					System.out.println("basemap " + entry + ": no such entry in " + List.of(combo.getItems()));
					return;
				}
				combo.select(i);
				combo.notifyListeners(SWT.Selection, new Event());
				JobUtilities.join();
				System.out.println("basemap " + entry + " done");
				return;
			}
		System.out.println("basemap: no dropdown in the toolbar");
	}

	/** Writes what the viewport shows on a layer: the streamed frame, else the texture file. */
	private static void texture(CELayer layer, File png) throws Exception {
		PixmapAttribute a = ((CEFunctionAttributeLayer) layer).getFunctionAttribute();
		RGB8Frame frame = a instanceof HeightmapAttribute ? ((HeightmapAttribute) a).getStreamedFrame() : null;
		BufferedImage image;
		String source;
		if (frame != null) {
			image = new BufferedImage(frame.dimI, frame.dimJ, BufferedImage.TYPE_INT_RGB);
			byte[] rgb = new byte[3];
			for (int j = 0; j < frame.dimJ; j++)
				for (int i = 0; i < frame.dimI; i++) {
					frame.getRGB(i, j, 0, rgb);
					image.setRGB(i, frame.dimJ - 1 - j, (rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255);
				}
			source = "streamed frame";
		} else {
			source = a instanceof HeightmapAttribute ? ((HeightmapAttribute) a).getTextureFile() : a.getPixmapFile();
			if (source == null) {
				System.out.println("texture " + layer + ": none");
				return;
			}
			image = ImageIO.read(WorkspaceResources.toFile(CityEngine.project.getFile(source)));
		}
		ImageIO.write(image, "png", png);
		System.out.println("texture " + layer + ": " + source + " " + image.getWidth() + "x" + image.getHeight() + " written to " + png);
	}

	private static void scene() {
		CEModel model = model();
		double[] o = model.getOrigin();
		System.out.println("scene cs " + (model.hasSceneCS() ? model.getSceneCS() : "none") + ", origin " + o[0] + "," + o[1] + "," + o[2] + ", layers " + model.getLayers().size());
		for (CELayer l : model.getLayers()) {
			if (l instanceof CEFunctionAttributeLayer) {
				PixmapAttribute a = ((CEFunctionAttributeLayer) l).getFunctionAttribute();
				if (a instanceof HeightmapAttribute) {
					HeightmapAttribute h = (HeightmapAttribute) a;
					RGB8Frame f = h.getStreamedFrame();
					System.out.println("layer terrain \"" + l + "\" texture " + h.getTextureFile() + ", heightmap " + h.getPixmapFile()
							+ ", streamed " + (f == null ? "none" : f.dimI + "x" + f.dimJ) + ", bounds " + Arrays.toString(a.getBoundsWC()));
				} else System.out.println("layer map \"" + l + "\" texture " + a.getPixmapFile() + ", bounds " + Arrays.toString(a.getBoundsWC()));
				continue;
			}
			System.out.println("layer " + (l instanceof CEMeshLayer ? "shapes" : l.getClass().getSimpleName()) + " \"" + l + "\" objects "
					+ l.getObjects().size());
			LayerSyncData sd = l.getSyncData();
			if (sd != null) {
				System.out.println("  sync service " + sd.getFeatureServiceUrl() + ", layer " + sd.getFsLayerId() + ", replica "
						+ sd.getReplicaId() + ", generation " + sd.getServerGen() + ", user " + sd.getPortalUsername() + ", portal " + sd.getPortalUrl() + ", item " + sd.getItemId());
				for (Map.Entry<UUID, LayerSyncData.SyncState> s : sd.getObjectsState().entrySet())
					if (model.findObject(s.getKey()) == null) System.out.println("  gone " + s.getKey() + " " + s.getValue());
			}
			for (ICELayerObject obj : l.getObjects()) {
				AbstractDerivableSource s = (AbstractDerivableSource) obj;
				float[] v = s.getVertexAttr()[0];
				System.out.println("  shape \"" + s.getLabel() + "\" " + s.getUUID() + " " + (sd == null ? "-" : sd.getObjectState(s))
						+ ", vertices " + v.length / 3 + ", faces " + s.getFaces()[0].length + (s.getFaces()[2] == null ? "" : ", holes " + Arrays.toString(s.getFaces()[2])) + ", first vertex "
						+ (v.length == 0 ? "-" : (v[0] + o[0]) + "," + (v[1] + o[1]) + "," + (v[2] + o[2])));
				model.getAttributeMap().get(s).forEach((k, x) -> System.out.println("    " + k + " = " + x));
			}
		}
	}
}
