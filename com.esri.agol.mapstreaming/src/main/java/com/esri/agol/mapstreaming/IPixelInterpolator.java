/*
 * Contract for producing a frame from sampled positions.
 */
package com.esri.agol.mapstreaming;

import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IPixelInterpolator<FrameType extends Frame> {
    /**
     * Parallel coordinate arrays: entry k of x and entry k of y together give one position.
     */
    public static class Positions2D {
        public double x[];
        public double y[];

        public Positions2D(int size) {
            x = new double[size];
            y = new double[size];
        }
    }

    FrameType interpolateAtPositions(Positions2D positions, int width, int height, IProgressMonitor monitor)
            throws MapStreamingException;
}
