package com.esri.agol.mapstreaming;

import java.util.List;

public interface IBasemapReplacerSource {

    /**
     * An interface to abstract the data source from the progress monitor aspects of instantiation
     */
    public interface IBasemapReplacerFactory {
        public BasemapReplacer create() throws MapStreamingException;
        public String getName();
    }
    
    /**
     * Each factory builds its replacer only when create is called.
     */
    List<IBasemapReplacerFactory> getAvailableFactories();
}
