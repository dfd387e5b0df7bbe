// Stand-in for Eclipse's PropertyTester (core.expressions, needs OSGi): tests a named property of a receiver.
package org.eclipse.core.expressions;

/**
 * Only test is declared here, while Eclipse's PropertyTester also implements IPropertyTester with
 * handles and instantiation methods.
 */
public abstract class PropertyTester {
	public abstract boolean test(Object receiver, String property, Object[] args, Object expectedValue);
}
