/*
 * Spreads a delegate monitor's work over child monitors that may report from different threads.
 * Each monitor maps its own ticks onto a share of delegate ticks, and newChild hands part of that
 * share to a child that reports straight to the same delegate. Counters change under the monitor's
 * lock and the child list under its own. Reports to the delegate are serialized on the delegate
 * itself.
 */
package com.esri.agol.mapstreaming;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

public final class ParallelSubMonitor extends ProgressMonitorWrapper {
    /**
     * Number of ticks started on a plain delegate; each monitor's own work is rescaled onto this
     * range.
     */
    private static final int MINIMUM_RESOLUTION = 1000;
    private int delegateTicksAvailable= 0;
    private int delegateTicksUsed= 0;
    private double ticksUsed= 0;
    private int ticksAvailable;
    private List<ParallelSubMonitor> subMonitors = new LinkedList<>();

    private ParallelSubMonitor(IProgressMonitor delegate, int delegateTicks, int ticks) {
        super(delegate);
        this.delegateTicksAvailable= Math.max(delegateTicks, 0);
        this.ticksAvailable= ticks;
    }

    public static ParallelSubMonitor convert(IProgressMonitor monitor, int ticks) {
        return ParallelSubMonitor.convert(monitor, "", ticks);
    }

    /**
     * A null monitor gets zero delegate ticks, so nothing is reported. An existing
     * ParallelSubMonitor is restarted with the new tick count instead of being wrapped again.
     */
    public static ParallelSubMonitor convert(IProgressMonitor monitor, String taskName, int ticks) {
        if(monitor == null) {
            return new ParallelSubMonitor(new NullProgressMonitor(), 0, ticks);
        }
        if(monitor instanceof ParallelSubMonitor) {
            ParallelSubMonitor parallelSubMonitor= (ParallelSubMonitor) monitor;
            parallelSubMonitor.beginTask(taskName, ticks);
            return parallelSubMonitor;
        }

        monitor.beginTask(taskName, MINIMUM_RESOLUTION);
        return new ParallelSubMonitor(monitor, MINIMUM_RESOLUTION, ticks);
    }

    /**
     * Keeps the delegate ticks not yet reported and spreads them over the new amount of work;
     * negative work counts as zero.
     */
    public synchronized ParallelSubMonitor setWorkRemaining(int workRemaining) {
        int ticksLeftOnDelegate= delegateTicksAvailable - delegateTicksUsed;
        this.delegateTicksAvailable= ticksLeftOnDelegate;
        this.delegateTicksUsed= 0;
        ticksUsed= 0;
        ticksAvailable= Math.max(0, workRemaining);
        return this;
    }

    /**
     * Adds ticks to the used count, clamped to ticksAvailable, and returns the growth in delegate
     * ticks. With 1000 delegate ticks and 3 ticks, three calls of 1 return 333, 333 and 334,
     * because the truncated share is recomputed from the total each time.
     */
    private synchronized int consumeAndComputeDelegateTicks(double ticks) {
        if(delegateTicksAvailable == 0 || ticksAvailable == 0 || ticksAvailable <= ticksUsed || delegateTicksAvailable <= delegateTicksUsed) {
            return 0;
        }
        ticksUsed+= ticks;
        ticksUsed= Math.max(0, Math.min(ticksUsed, ticksAvailable));
        int previousDelegateTicksUsed= delegateTicksUsed;
        delegateTicksUsed= (int)(delegateTicksAvailable * ticksUsed / ticksAvailable);
        return delegateTicksUsed - previousDelegateTicksUsed;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        if(name != null && name.length() > 0) {
            getWrappedProgressMonitor().setTaskName(name);
        }
        setWorkRemaining(totalWork);
    }

    /**
     * Children report their leftover allocation first, then this monitor reports its own
     * remainder. After that both counters are full, so later calls report nothing.
     */
    @Override
    public synchronized void done() {
        cleanupActiveChildren();
        int workRemaining= delegateTicksAvailable - delegateTicksUsed;
        if(workRemaining > 0) {
            getWrappedProgressMonitor().worked(workRemaining);
        }

        ticksUsed= ticksAvailable;
        delegateTicksUsed= delegateTicksAvailable;
    }

    @Override
	public void worked(int work) {
    	internalWorked(work);
	}

    public void internalWorked(double work) {
        // Negative work counts as zero; fractional work accumulates in the double ticksUsed.
        int toIssue= consumeAndComputeDelegateTicks(work > 0 ? work : 0);
        if(toIssue != 0) {
            IProgressMonitor progressMonitor= getWrappedProgressMonitor();
            synchronized(progressMonitor) {
                // serialize progress reports from parallel workers on the shared delegate
                progressMonitor.worked(toIssue);
            }
        }
    }

    /**
     * Consumes the requested ticks, capped at what is left, and gives their delegate share to the
     * child. The child has no ticks of its own until beginTask or setWorkRemaining, so until then
     * it reports its share only when done.
     */
    public ParallelSubMonitor newChild(int ticksToAllocate) {
        double allocatedTicks= Math.min(ticksAvailable - ticksUsed, Math.max(0, ticksToAllocate));
        int delegateTicks= consumeAndComputeDelegateTicks(allocatedTicks);
        ParallelSubMonitor child= new ParallelSubMonitor(getWrappedProgressMonitor(), delegateTicks, 0);
        synchronized(subMonitors) {
            subMonitors.add(child);
        }
        return child;
    }

    private void cleanupActiveChildren() {
        synchronized(subMonitors) {
            for(IProgressMonitor monitor : subMonitors) {
                if(monitor != null) {
                    monitor.done();
                }
            }
            subMonitors.clear();
        }
    }

    @Override
    public String toString() {
        int size= subMonitors.size();
        StringBuilder toStringBuilder= new StringBuilder();
        toStringBuilder.append("MultiThreadableSubMonitor [delegateTicksAvailable=").append(delegateTicksAvailable).append(", delegateTicksUsed=").append(delegateTicksUsed).append(", ticksUsed=").append(ticksUsed).append(", ticksAvailable=").append(ticksAvailable).append(", #subMonitors=").append(size).append("]");
        return toStringBuilder.toString();
    }

}
