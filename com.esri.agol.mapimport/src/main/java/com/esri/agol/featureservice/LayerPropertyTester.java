/*
 * Answers the isSynchronized property test for model layers, returning true when the layer carries
 * sync data; any other receiver or property yields false.
 */
package com.esri.agol.featureservice;

import com.procedural.cemodel.CELayer;

import org.eclipse.core.expressions.PropertyTester;

public class LayerPropertyTester extends PropertyTester {

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof CELayer) {
            CELayer l = (CELayer) receiver;
            
            if (property.equals("isSynchronized")) {
                return l.getSyncData() != null;
            }
        }
        
        return false;
    }
}
