/*
 * Produces tiles in a target tiling scheme by resampling tiles from a delegate provider that uses
 * another coordinate system. getTile asks the subclass for one position per target pixel in the
 * target system, reprojects those positions into the delegate's system, then lets the interpolator
 * sample the delegate at them. Progress is split 3 to 7 between building positions and
 * interpolation, and the reprojection share is driven by a timer, because the reprojection call
 * reports no progress of its own.
 */
package com.esri.agol.mapstreaming;

import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.SubMonitor;

public abstract class TileProjector<FrameType extends Frame>
		implements ITileProvider<FrameType> {

	private ITileProvider<FrameType> delegateTileProvider;
	private TileInfo targetTileInfo;
	private IPixelInterpolator<FrameType> interpolator;

	public TileProjector(ITileProvider<FrameType> delegateTileProvider, TileInfo targetTileInfo, 
			IPixelInterpolator<FrameType> interpolator) {
		this.delegateTileProvider = delegateTileProvider;
		this.targetTileInfo = targetTileInfo;
		this.interpolator = interpolator;
	}

	@Override
	public TileInfo getTileInfo() {
		
		return targetTileInfo;
	}
	
	@Override
	public FrameType getTile(int col, int row, int level, IProgressMonitor monitor)
			throws MapStreamingException {
		
		// Ten ticks in all: three for positions, seven for interpolation.
		final SubMonitor subMonitor = SubMonitor.convert(monitor, 10);

		IPixelInterpolator.Positions2D positions = createInterpolationPositions(col, row, level, subMonitor.newChild(3));

		// The positions now lie in the delegate's coordinate system; the output frame is sized to
		// the target tile's cols by rows.
		FrameType frame = interpolator.interpolateAtPositions(positions, targetTileInfo.cols, targetTileInfo.rows, subMonitor.newChild(7));
		monitor.done();
		return frame;
	}
	
	private IPixelInterpolator.Positions2D createInterpolationPositions(
			int col, int row, int level, SubMonitor monitor) throws MapStreamingException {
			
		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, 3);
			
			final IPixelInterpolator.Positions2D positions = createTargetCsPositions(
					targetTileInfo, col, row, level, subMonitor.newChild(1));

			// Ticks the child monitor in the background while reproject2D runs; the finally block
			// cancels it so the timer thread stops even when projection throws.
			Timer timer = ProjectionProgress.getSmoothProgressTimer(subMonitor.newChild(2), 2);

			try {
				// Serialises reprojections made through the same projector; separate projector
				// instances are not serialised against each other.
				synchronized (this) {
					// The result is read back from positions.x and positions.y, so the code relies
					// on this call rewriting those arrays.
					CoordSys.reproject2D(targetTileInfo.coordSys, delegateTileProvider.getTileInfo().coordSys,
							positions.x, positions.y);
				}
			}
			finally {
				timer.cancel();
			}
			
			monitor.done();
			
			return positions;
			
		} catch (ProjectionException e) {
			throw new MapStreamingException("Cannot project pixels to Map Service Coordinate System.", e);
		}
	}

	@Override
	public boolean[] tilesAvailable(int col, int row, int level, int cols,
			int rows) {
		
		// Reports every tile in the cols by rows block as available, without asking the delegate.
		boolean[] result = new boolean[cols * rows];
		Arrays.fill(result, true);
		return result;
	}

	/**
	 * Must return one position per pixel of the target tile, in targetTileInfo's coordinate
	 * system; the arrays are then overwritten by reprojection.
	 */
	protected abstract IPixelInterpolator.Positions2D createTargetCsPositions(TileInfo info, int col, int row, int level,
			SubMonitor subMonitor);

	/** Creates a IProgressMonitor that smoothens the 1-by-1-steps into a continuous progress.
	 * It is continuous by progressing faster and faster until a maximum is reached. */
	//TODO: Please remove me!
	private static final class ProjectionProgress extends ProgressMonitorWrapper {

		private static final int STEPS = 50;
		private static final int DELAY_MS = 100;

		public static Timer getSmoothProgressTimer(IProgressMonitor monitor, int ticks) {
			ProjectionProgress progress = new ProjectionProgress(SubMonitor.convert(monitor, STEPS), STEPS);
			Timer timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The amount passed here is ignored by the overriding worked().
					progress.worked(10);
				}
			}, DELAY_MS, DELAY_MS);
			return timer;
		}

		private int totalWork;
		private int currentIncrement = 1;
		private int nextSpeedChangeAt;
		private int nextProgress = currentIncrement;
		private int worked = 0;

		private ProjectionProgress(IProgressMonitor monitor, int totalWork) {
			super(monitor);
			super.beginTask(null, totalWork);
			this.totalWork = totalWork;
			// Starts at 25 for 50 steps.
			nextSpeedChangeAt = this.totalWork / 2;
		}

		@Override
		public void worked(int work) {
			// Each timer call counts down; one unit is reported when the count reaches zero.
			// Traced: units 1 to 25 take one call each, 26 to 37 two calls, 38 to 43 four, 44 to
			// 46 eight, then the calls per unit keep doubling.
			nextProgress--; //we don't use the given work amount but we speed up
			if (nextProgress <= 0) {
				super.worked(1);
				worked++;
				if (worked >= nextSpeedChangeAt) {
					currentIncrement *= 2;
					nextSpeedChangeAt += (totalWork - nextSpeedChangeAt) / 2;
				}
				nextProgress = currentIncrement;
			}
		}
	}
}
