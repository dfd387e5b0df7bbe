/*
 * Runs a map import as one progress-monitored operation. It first creates a new folder under the
 * project's maps folder and optionally downloads an elevation TIFF using ArcGIS Online
 * credentials. It then downloads the map image, adds a scene layer (a heightmap when elevation was
 * fetched, a plain pixmap otherwise), and optionally runs an OSM download into the same folder.
 * mapFile and elevationFile are assigned during run and read later by addMapLayer and
 * getFunctionsCode, so those steps depend on the downloads having happened first. Cancellation
 * between stages raises InterruptedException; other failures are wrapped in
 * InvocationTargetException.
 */
package com.esri.agol.mapimport;

import com.esri.agol.IPortalManager;
import com.esri.agol.SignOnDialog;
import com.esri.agol.common.IPortalData;
import com.esri.core.extensions.AGOLMapService;
import com.esri.core.extensions.MapInfo;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.ceattribute.ImageDownloadMetadata;
import com.procedural.ceattribute.PixmapAttribute;
import com.procedural.cemodel.CELayerFactory;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.LayerOperations;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.coords.CoordSys;
import com.procedural.coords.MetaDataParser;
import com.procedural.coords.ProjectionException;
import com.procedural.coords.ToFromWorldPCSDouble2D;
import com.procedural.lang.cga.FunctionEvaluation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.operations.OperationManager;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.WidgetFactory.Location;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IMetaDataFrameSource;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public class DownloadJob implements IRunnableWithProgress
{
    /**
     * The map file name is this base, a dot, and the map type's image format.
     */
    private static final String MAP_BASE_NAME = "texture";
    private static final String ELEVATION_FILE_NAME = "elevation.tif";
    private static final String ELEVATION_FORMAT = "tiff";
    private CEModel model;
    /**
     * Null until run assigns them; elevationFile stays null when no elevation is requested.
     */
    private IFile mapFile;
    private IFile elevationFile;
    private DownloadParameters parameters;
    /**
     * One service instance serves every request of this job, including the credential lookups.
     */
    private AGOLMapService mapService= new AGOLMapService();
    
    public DownloadJob(CEModel model, DownloadParameters parameters)
    {
        this.model=model;
        this.parameters=parameters;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        //run up to three jobs in one; total work is the sum of all sub-jobs
        int totalWork=50; //map
        // Elevation plus OSM selected gives 50+50+50 = 150 units.
        if (parameters.isGetElevation()) totalWork+=50;
        if (parameters.isGetOSMStreets()||parameters.isGetOSMPolygons()) totalWork+=50;
        final SubMonitor progress = SubMonitor.convert(monitor,totalWork);
        try
        {
            // Bounds stay in the bounding-box coordinate system; both spatial references are
            // passed so the service can convert into scene coordinates.
            final double[] bboxWC=parameters.getMapServiceBounds();
            final SpatialReference bboxSR=createSpatialReference(parameters.getBboxCoordSys());
            final SpatialReference modelSR=createSpatialReference(model.getSceneCS());
            // Besides creating the folder, this sets the layer name in the parameters.
            final IFolder destinationFolder=createDataFolder();
            
            //download elevation data if selected
            ImageDownloadMetadata elevationMetadata = null;
            if (parameters.isGetElevation())
            {
                progress.setTaskName("Downloading elevation data");
                
                final int width=parameters.getElevationParameters().getWidth();
                final int height=parameters.getElevationParameters().getHeight();
                elevationFile=destinationFolder.getFile(ELEVATION_FILE_NAME);
                final ServiceCredentials credentials=getElevationServiceCredentials();
                // 5 of the elevation stage's 50 units cover the credential lookup; the download
                // gets the other 45.
                progress.worked(5);
                downloadImage(
                        mapService.getElevation(bboxSR,modelSR,ELEVATION_FORMAT,bboxWC,width,height,credentials),
                        elevationFile,credentials,
                        progress.newChild(45));
                // The URL is built separately from the download request and without credentials;
                // the metadata records it with the current time as text.
                String url = mapService.getElevationUrl(bboxSR,modelSR,ELEVATION_FORMAT,bboxWC,width,height);
                elevationMetadata = new ImageDownloadMetadata( url, new Date().toString() );
            }
            
            // Checked only between stages; a download already running is not interrupted here.
            if (progress.isCanceled()) throw new InterruptedException();

            //download ortho image or street map
            progress.setTaskName("Downloading map");
            final int width=parameters.getMapParameters().getWidth();
            final int height=parameters.getMapParameters().getHeight();
            final MapType mapType=parameters.getMapType();
            mapFile=destinationFolder.getFile(MAP_BASE_NAME + '.' + mapType.imageFormat);
            final MapInfo mapInfo = mapService.getMap(mapType.mapServiceType, bboxSR, modelSR, mapType.imageFormat, bboxWC, width, height);
            // The map request uses no credentials; 40 units here plus 10 for adding the layer make
            // up the map's 50.
            downloadImage( mapInfo, mapFile, null, progress.newChild(40) );
            
            String url = mapService.getUrl( mapType.mapServiceType, bboxSR, modelSR, mapType.imageFormat, bboxWC, width, height );
            ImageDownloadMetadata mapMetadata = new ImageDownloadMetadata( url, new Date().toString() );
                
            if (progress.isCanceled()) throw new InterruptedException();

            //add layer to scene
            progress.setTaskName("Adding map layer");
            addMapLayer(mapInfo, mapMetadata, elevationMetadata);
            progress.worked(10);

            //download OSM data if selected 
            final boolean osmStreets=parameters.isGetOSMStreets();
            final boolean osmPolygons=parameters.isGetOSMPolygons();
            // Suppress flags of 0 let the OSM job's own task names show in the dialog.
            if ((osmStreets||osmPolygons)&&!progress.isCanceled())
                new OSMDownloadJob(parameters,destinationFolder).run(progress.newChild(50,0));
        }
        catch (InterruptedException|InvocationTargetException e)
        {
            // Rethrown as they are, so they are not wrapped a second time by the general handler
            // below.
            throw e;
        }
        catch (Exception e)
        {
            // The cause's message is added to the text shown to the user.
            throw new InvocationTargetException(e,"Failed to download map.\n"+e.getMessage());
        }
        finally
        {
            // Runs on success, cancellation and failure alike.
            if (monitor!=null) monitor.done();
        }
    }

    /**
     * Picks an unused folder name from the elevation choice and the map type's display name with
     * spaces turned into underscores. For example, "Satellite Map" with elevation gives
     * Terrain_Satellite_Map, then Terrain_Satellite_Map1, Terrain_Satellite_Map2 and so on while
     * taken. The suffix is appended with no separator.
     */
    private IFolder createDataFolder() throws CoreException
    {
        String baseName,folderName;
        IFolder destinationFolder;

        CEFolder ceFolder = CEFolder.MAPS;
        IResource modelResource=CEModelProvider.getDefault().getFile(model);
        IFolder mapsFolder=ceFolder.createFolder(modelResource.getProject());
        
        String mapType = parameters.isGetElevation() ? "Terrain" : "Basemap";
        //find a folder name not yet in use; it also becomes the layer name
        baseName=mapType+'_'+parameters.getMapType().displayName.replace(' ','_');
        folderName=baseName;
        destinationFolder=mapsFolder.getFolder(baseName);
        int i=1;
        while (destinationFolder.exists())
        {
            folderName=baseName+i;
            destinationFolder=mapsFolder.getFolder(folderName);
            i++;
        }
        // The layer name is set before the folder exists, so it matches the folder name chosen
        // above.
        parameters.setMapLayerName(folderName);
        WorkspaceResources.createFolder(destinationFolder);
        return destinationFolder;
    }

    /**
     * Splits 100 units: 5 once the stream is open, 5 for removing an existing file, and 90 for
     * writing.
     */
    private void downloadImage(MapInfo mapInfo, IFile targetFile, ServiceCredentials serviceCredentials, IProgressMonitor monitor) throws Exception
    {
        final SubMonitor progress = SubMonitor.convert(monitor, 100);
        final InputStream mapStream=mapService.getImage(mapInfo, serviceCredentials);
        progress.worked(5);
        try
        {
            if (targetFile.exists()) targetFile.delete(false, progress.newChild(5));
            // Resetting the remaining work keeps the 90-unit write share whether or not a delete
            // happened.
            progress.setWorkRemaining(90);
            targetFile.create(mapStream,false,progress.newChild(90));
        }
        finally
        {
            // Closed in finally so the stream is released even when creating the file fails.
            mapStream.close();
        }
    }

    /**
     * Builds a function attribute layer labeled with the folder name and attaches a heightmap or
     * pixmap attribute with the computed bounds and metadata. The scene change is then run
     * synchronously on the SWT thread, so this method returns only after the layer was added or
     * failed.
     */
    private void addMapLayer(MapInfo mapInfo, ImageDownloadMetadata mapMetadata, ImageDownloadMetadata elevationMetadata ) throws ProjectionException, IOException
    {
        //create attributes and add layer
        final double[] bbox=calculateWCBounds(mapInfo);
        final CEFunctionAttributeLayer layer = CELayerFactory.createLayer(CEFunctionAttributeLayer.class);
        layer.setLabel(parameters.getMapLayerName());
        if (parameters.isGetElevation())
        {
            // Reads the elevation file just written, so the elevation download must already have
            // finished.
            String code=getFunctionsCode();
            HeightmapAttribute heightmap = new HeightmapAttribute(
                    layer, 
                    mapFile.getProjectRelativePath().toString(), 
                    elevationFile.getProjectRelativePath().toString(),
                    bbox, 
                    code);
            heightmap.setTextureMetadata( mapMetadata );
            heightmap.setPixmapMetadata( elevationMetadata );            
        }
        else
        {
            PixmapAttribute texture = new PixmapAttribute(
                    layer, 
                    mapFile.getProjectRelativePath().toString(), 
                    bbox);
            texture.setPixmapMetadata( mapMetadata );
        }
        ExecDomain.SWT.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Relocation is blocked while the layer is added and re-enabled in finally
                    // even if addLayer throws.
                    model.preventRelocate();
                    LayerOperations.addLayer(OperationManager.OP.COMMIT, model, new LayerOperations.NewState(model, layer) );
                }
                finally
                {
                    model.allowRelocate(true);
                }
            }
        }, Exec.SYNC);
        
    }

    /**
     * toWC returns two three-component points, so indices 0 and 3 are their x values, indices 2
     * and 5 their third components, and indices 1 and 4 are unused. A negative extent is flipped
     * and moves the anchor. For example, x from 100 to 40 gives width 60 anchored NORTH_EAST; if
     * the third component also goes from 0 to -30, the anchor becomes SOUTH_EAST. The result uses
     * the same five-slot layout as the dialog bounds.
     */
    private double[] calculateWCBounds(MapInfo mapInfo) throws ProjectionException
    {
        //convert min X, Y and max X, Y to scene coordinates and calculate anchor and width, height
        final CoordSys modelPCS=model.getSceneCS();
        final double[] bounds=new double[5];
        final double[] wcBounds=new ToFromWorldPCSDouble2D(modelPCS,modelPCS).toWC(
                mapInfo.getBounds());
        double width=wcBounds[3]-wcBounds[0];
        double height=wcBounds[5]-wcBounds[2];
        Location anchor=Location.NORTH_WEST;
        if (width<0) 
        {
            width=-width;
            anchor=Location.NORTH_EAST;
        }
        if (height<0) 
        {
            height=-height;
            if (anchor==Location.NORTH_WEST)
                anchor=Location.SOUTH_WEST;
            else //anchor==Location.NORTH_EAST
                anchor=Location.SOUTH_EAST;
        }
        bounds[0]=wcBounds[0];
        bounds[1]=wcBounds[2];
        bounds[2]=width;
        bounds[3]=height;
        bounds[4]=anchor.ordinal();
        return bounds;
    }

    /**
     * Reads range_min and range_max from the elevation file's metadata and converts them into
     * scene heights divided by the scene's meter factor. It builds a CGA attribute that maps the
     * brightness channel into that range and adds elevationDelta. For example, 100 and 500 with no
     * height change and factor 1 map brightness onto 100.0 to 500.0. A missing key makes
     * parseFloat throw.
     */
    private String getFunctionsCode() throws IOException, ProjectionException
    {
        final IMetaDataFrameSource source=(IMetaDataFrameSource)FrameSourceSinkRegistry.newSource(WorkspaceResources.toFile(elevationFile));
        final CoordSys modelPCS=model.getSceneCS();
        final Map<String,String> metaData=source.getMetadata();
        final MetaDataParser parser=new MetaDataParser(metaData,modelPCS,modelPCS);
        final String minAttr="range_min",maxAttr="range_max";
        final String minString=metaData.get(minAttr);
        final String maxString=metaData.get(maxAttr);
        final float min=(float)(parser.convertHeight(Float.parseFloat(minString))/modelPCS.getToMeter());
        final float max=(float)(parser.convertHeight(Float.parseFloat(maxString))/modelPCS.getToMeter());
        return "attr elevation = map_01("+FunctionEvaluation.Channel.BRIGHTNESS+", "+min+", "+max+") + elevationDelta";
    }

    /**
     * ESRI and EPSG systems are referenced by numeric code, which must parse as an integer; any
     * other authority falls back to the ESRI WKT text.
     */
    private SpatialReference createSpatialReference(CoordSys cs) throws ProjectionException
    {
        final String authority=cs.getAuthority();
        final SpatialReference sr;
        if ("ESRI".equals(authority)||"EPSG".equals(authority))
            sr=SpatialReference.create(Integer.parseInt(cs.getCode()));
        else
            sr=new SpatialReference(cs.getEsriWKT());
        return sr;
    }
    
    /**
     * Collects arcgis.com portals, tries signed-in ones for elevation credentials, and otherwise
     * prompts for sign-in on the first candidate. It throws when there is no candidate or no
     * credentials could be obtained.
     */
    private ServiceCredentials getElevationServiceCredentials() throws Exception
    {
        final IPortalManager portalManager=(IPortalManager)PlatformUI.getWorkbench().getService(IPortalManager.class);

        //collect portals whose URL ends with arcgis.com; subdomain portals are tried before www.arcgis.com
        final LinkedList<IPortalData> candidates=new LinkedList<IPortalData>();
        for (final IPortalData portal:portalManager.getPortals())
        {
            if (portal.getURL().matches(".*/(www.)?arcgis.com(/.*)?"))
                candidates.addLast(portal);
            else if (portal.getURL().matches(".*[./]arcgis.com(/.*)?"))
                candidates.addFirst(portal);
        }

        //try existing sign-ins
        ServiceCredentials credentials=null;
        for (final ListIterator<IPortalData> e=candidates.listIterator();e.hasNext();)
        {
            final IPortalData portal=e.next();
            // Portals not signed in are skipped but kept, so the first one can still be offered
            // for sign-in below.
            if (!portal.isSignedIn()) continue;
            try
            {
                credentials=mapService.getElevationServiceCredentials(portal.getPortal().getCredentials());
            }
            catch (Exception e1)
            {
                // A portal whose credentials fail is dropped, so the sign-on prompt goes to a
                // portal that has not already failed.
                e.remove();
                continue;
            }
            break;
        }
        
        //prompt for sign-in if no existing sign-in was found
        if (credentials==null&&candidates.size()>0)
        {
            // Runs synchronously on the SWT thread, so the job waits until the dialog is closed.
            ExecDomain.SWT.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    final SignOnDialog dialog=new SignOnDialog(WorkbenchUtilities.getActiveShell(true),
                            candidates.getFirst(),
                            true,
                            portalManager);
                    dialog.open();
                }
            },Exec.SYNC);
            try
            {
                // A failure here is swallowed; credentials stay null and lead to the exception
                // below.
                credentials=mapService.getElevationServiceCredentials(candidates.getFirst().getPortal().getCredentials());
            }
            catch (Exception e)
            {
            }
        }

        // Also reached when no portal URL matched arcgis.com.
        if (credentials==null) throw new Exception("You must be signed in to an ArcGIS online portal to download elevation data.");
        return credentials;
    }
}
