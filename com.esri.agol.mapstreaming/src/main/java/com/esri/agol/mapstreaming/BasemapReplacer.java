/*
 * Streams replacement textures for the heightmap attribute of every terrain layer in a model.
 * replace runs BasemapReplaceJob through a RunnableContextJob. The job gathers the attributes
 * once, then for each entry of TARGET_RESOLUTIONS asks the subclass for a frame per attribute. It
 * installs that frame on the SWT domain, followed by a property-changed notification. Every
 * attribute gets its 512 frame before any attribute gets its 1024 frame.
 */
package com.esri.agol.mapstreaming;

import com.procedural.ceattribute.AttrLayerUtilities;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CEModel;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.stream.Collectors;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.JobUtilities;
import org.corebounce.threads.RunnableContextJob;
import org.corebounce.video.RGB8Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public abstract class BasemapReplacer {
    protected final CEModel model;
    /**
     * Visited in ascending order; each value is passed to createPixmapForAttribute for every
     * attribute.
     */
    private static final int[] TARGET_RESOLUTIONS = new int[] { 512, 1024, 2048, 4096 };

    public BasemapReplacer(CEModel model) throws MapStreamingException {
        this.model = model;
    }

    public void replace() {
        try {
            BasemapReplaceJob job = new BasemapReplaceJob();
            new RunnableContextJob(I18N.STREAMING_TERRAIN_TEXTURES.value(), JobUtilities.Priority.LONG,
                    REPLACE_BASEMAP_GROUP).run(true, false, job);
        } catch (InvocationTargetException e) {
            assert false;
            Log.get(Activator.getDefault()).severeDialog("An unexpected error occurred while streaming terrain textures from online.", e);
        } catch (InterruptedException e) {
            // Interrupted; nothing to do.
        }
    }

    private class BasemapReplaceJob implements IRunnableWithProgress {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            List<HeightmapAttribute> replacable = getReplacableAttributes(model);
            // One unit of work per attribute per resolution plus one initial unit; for example, 3
            // terrain layers give 3 * 4 + 1 = 13 units.
            IProgressMonitor m = SubMonitor.convert(monitor, replacable.size() * TARGET_RESOLUTIONS.length + 1);
            try {
                m.worked(1);

                for (int targetResolution : TARGET_RESOLUTIONS) {
                    m.setTaskName(I18N.DOWNLOADING_AT__RESOLUTION.value(Integer.toString(targetResolution)));
                    for (HeightmapAttribute attribute : replacable) {
                        replacePixmapForAttribute( attribute, targetResolution);
                        m.worked(1);
                    }
                }
            } catch (MapStreamingException e) {
                // A failure for one attribute skips every remaining attribute and resolution;
                // frames delivered before the failure are left in place.
                Log.get(Activator.getDefault()).severeDialog(e.getMessage(), e);
            } finally {
                m.done();
            }
        }
    }

    private static List<HeightmapAttribute> getReplacableAttributes(CEModel model) {
        // The function attribute of each filtered terrain layer is cast to HeightmapAttribute, so
        // any other attribute type throws ClassCastException here.
        return AttrLayerUtilities.filterTerrainLayers(model.getLayers()).stream()
                .map(CEFunctionAttributeLayer::getFunctionAttribute)
                .map(HeightmapAttribute.class::cast)
                .collect(Collectors.toList());
    }

    private void replacePixmapForAttribute( HeightmapAttribute attribute, int targetResolution) throws MapStreamingException {
        // The frame is built on the current thread, outside the SWT schedule; only installing it
        // and notifying listeners are scheduled there.
        final RGB8Frame frame = createPixmapForAttribute( attribute, targetResolution);
        
        ExecDomain.SWT.schedule( () ->
        {
            attribute.setStreamedFrame( frame);
            
            // Notify that we changed the stuff
            model.getChangeCore().changeOutsideCommit(ChangeCore.Change.PROPERTY_CHANGED, attribute.getLayer(), attribute);
        }, Exec.SYNC);
    }

    /**
     * Subclasses produce the texture for one attribute at the given size, for example 1024; a
     * thrown MapStreamingException ends the whole job.
     */
    protected abstract RGB8Frame createPixmapForAttribute( HeightmapAttribute attribute, int targetResolution) throws MapStreamingException;

    private static final JobUtilities.JobGroup REPLACE_BASEMAP_GROUP = new JobUtilities.JobGroup();
}
