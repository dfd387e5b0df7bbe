/*
 * Plugin activator that keeps the last constructed instance in a static field for getDefault to
 * return.
 */
package com.esri.agol.mapstreaming;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {
    public static final String ID = IDUtilities.id(Activator.class);

    private static Activator plugin;
    
    public Log log = Log.get(this);

    public Activator() {
        plugin = this;
    }

    public static Activator getDefault() {
        // Before initialization, prints a warning and constructs an instance whose constructor
        // sets the field.
        if (plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            new Activator();
        }
        return plugin;
    }
}
