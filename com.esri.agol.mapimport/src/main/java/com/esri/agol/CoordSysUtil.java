/*
 * Resolves an ArcGIS spatial reference into a CoordSys by trying three lookups in turn, stopping
 * at the first non-null one: the ID as an authority code, then the latest ID, then the WKT text.
 */
package com.esri.agol;

import com.esri.core.geometry.SpatialReference;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

public class CoordSysUtil {

    public static CoordSys getCoordSys(SpatialReference sr) throws ProjectionException{

        String wkid = Integer.toString( sr.getID() );
        CoordSys cs = CoordSysFactory.getCoordinateSystem( CoordSysFactory.Format.AUTH_CODE, wkid );
        if (cs == null){
            wkid = Integer.toString( sr.getLatestID() );
            cs = CoordSysFactory.getCoordinateSystem( CoordSysFactory.Format.AUTH_CODE, wkid );
        }
        if (cs == null){ //try to parse wkt
            cs = CoordSysFactory.getCoordinateSystem( CoordSysFactory.Format.ESRI_PRJ, sr.getText() );
        }

        // Null when all three lookups fail.
        return cs;
    }
}
