/*
 * Offers one basemap choice, labeled with the I18N._NONE_ text, whose replacer is bound to the
 * current CE model but produces no pixmap for any heightmap attribute.
 */
package com.esri.agol.mapstreaming;

import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.util.Collections;
import java.util.List;

import org.corebounce.video.RGB8Frame;

public class NullReplacerSource implements IBasemapReplacerSource {

    private static class NullFrameReplacer extends BasemapReplacer {

        public NullFrameReplacer(CEModel model) throws MapStreamingException {
            super(model);
        }

        /**
         * Returns null for every attribute and resolution, so no texture is generated.
         */
        @Override
        protected RGB8Frame createPixmapForAttribute(HeightmapAttribute attributeSource, int targetResolution) throws MapStreamingException {
            return null;
        }
    }

    private static class NullReplacerFactory implements IBasemapReplacerFactory {

        @Override
        public String getName() {
            return I18N._NONE_.value();
        }

        @Override
        public BasemapReplacer create() throws MapStreamingException {
            return new NullFrameReplacer(CEModelProvider.getDefault().getCurrentModel());
        }

    }

    @Override
    public List<IBasemapReplacerFactory> getAvailableFactories() {
        // Creates a new factory on each call; the list holds exactly one element.
        return Collections.<IBasemapReplacerFactory>singletonList(new NullReplacerFactory());
    }

}
