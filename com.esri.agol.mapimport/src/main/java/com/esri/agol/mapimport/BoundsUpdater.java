/*
 * Connects a map selection drawn in a browser page with the dialog's download parameters, in both
 * directions. Page script calls the registered function with two corner points in map coordinates.
 * The function reprojects them into the bounding-box coordinate system, stores the bounds in the
 * parameters, and queues a refresh of the bounds field on the display thread. redraw works the
 * other way: it reads the selection bounds in map coordinates and runs a script that pushes them
 * into the page.
 */
package com.esri.agol.mapimport;

import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.IUpdater;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WidgetFactory.Location;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

class BoundsUpdater extends BrowserFunction implements IUpdater
{
    private static final Log log = Activator.getDefault().log;
    private final DownloadParameters parameters;
    private final CoordSys mapCoordSys;
    
    BoundsUpdater(DownloadParameters parameters, Browser browser, CoordSys mapCoordSys) throws ProjectionException
    {
        // Registers the function under this name so that script in the page can call it.
        super(browser, "setDialogBounds");
        this.parameters=parameters;
        this.mapCoordSys=mapCoordSys;
    }
    
    @Override
    public Object function(Object[] arguments)
    {
        try
        {
            // Expects four Doubles: anchor x and y, then opposite corner x and y; a shorter array
            // or non-Double value throws an exception that is not caught here.
            final double xAnchor=(Double)arguments[0];
            final double yAnchor=(Double)arguments[1];
            final double xOpposite=(Double)arguments[2];
            final double yOpposite=(Double)arguments[3];
            Location anchorLocation;
            // The anchor corner comes from comparing the anchor with the opposite point: anchor
            // (10,20) and opposite (0,5) gives NORTH_EAST; equal coordinates fall to the west or
            // south side.
            if (xAnchor>xOpposite) //right
            {
                if (yAnchor>yOpposite) //top
                {
                    anchorLocation=Location.NORTH_EAST;
                }
                else //bottom
                {
                    anchorLocation=Location.SOUTH_EAST;
                }
            }
            else //left
            {
                if (yAnchor>yOpposite) //top
                {
                    anchorLocation=Location.NORTH_WEST;
                }
                else //bottom
                {
                    anchorLocation=Location.SOUTH_WEST;
                }
            }

            //convert bounds to CoordSys and calculate extent
            final double[] xs={xAnchor,xOpposite};
            final double[] ys={yAnchor,yOpposite};
            // After this call, xs and ys are read as the converted coordinates, so width and
            // height are in bounding-box units.
            CoordSys.reproject2D(mapCoordSys,parameters.getBboxCoordSys(),
                    xs,ys
                    );
            // Five-slot layout: anchor x, anchor y, positive width, positive height, then the
            // anchor's enum ordinal stored as a double.
            final double[] bounds={
                    /*x=*/xs[0],/*y=*/ys[0],
                    /*width=*/Math.abs(xs[1]-xs[0]),/*height=*/ Math.abs(ys[1]-ys[0]), 
                    /*anchor=*/anchorLocation.ordinal()
            };
            parameters.setBounds(bounds);

            //update dialog (later: WebKit2 waits for this call and cannot run the script the update sends back)
            getBrowser().getDisplay().asyncExec(() -> parameters.getFieldInfo(DownloadParameters.F_BOUNDS).update());
        }
        catch (ProjectionException e)
        {
            // On failure the parameters keep their old bounds and the page gets null.
            log.warning("Failed to convert coordinates into scene coordinate system",e);
        }
        return null;

    }
    
    @Override
    public void redraw(AbstractAdapter<?> layer)
    {
        try
        {
            // Only the first four values are sent; any anchor slot is ignored.
            final double[] bbox=parameters.getSelectionBounds(mapCoordSys);
            final StringBuilder bboxString=new StringBuilder();
            bboxString.append("mapselection.setSelectionBounds(");
            // Builds a call such as mapselection.setSelectionBounds(1.0,2.0,3.0,4.0); using Java's
            // default double formatting.
            for (int i=0;i<4;i++)
            {
                bboxString.append(bbox[i]);
                if (i<3) bboxString.append(',');
            }
            bboxString.append(");");
            getBrowser().execute(bboxString.toString());
        }
        catch (ProjectionException e1)
        {
            log.warning("Failed to convert coordinates into map coordinate system",e1);
        }
    }

}
