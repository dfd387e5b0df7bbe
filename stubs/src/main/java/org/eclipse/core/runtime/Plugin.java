// Stand-in for Eclipse's Plugin (needs OSGi): base class of plug-in activators.
package org.eclipse.core.runtime;

public abstract class Plugin {
}
