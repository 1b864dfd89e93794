/*
 * Builds the request parameter map for a service call that may describe one dynamic layer. The
 * layer description, when set, goes in as its JSON form, and advanced symbols are requested only
 * when the flag is on.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.DynamicLayerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicLayerParams extends TaskParameters {

    private static final long serialVersionUID = 1L;

    private DynamicLayerInfo layerInfo;

    private boolean returnAdvancedSymbols = false;

    public DynamicLayerParams() {
    }

    public DynamicLayerParams(DynamicLayerInfo info) {
        layerInfo = info;
    }

    public void setReturnAdvancedSymbols(boolean returnAdvancedSymbols) {
        this.returnAdvancedSymbols = returnAdvancedSymbols;
    }

    @Override
    public Map generateRequestParams() {
        // Insertion-ordered map, so "f" comes first, then "layer", then the flag.
        Map parameters = new LinkedHashMap<String, String>();
        // specify json as the return format
        parameters.put("f", "json");

        if (layerInfo != null) {
            parameters.put("layer", layerInfo.toJson());
        }
        // When the flag is false the key is left out entirely rather than sent as "false"; when
        // true the value is the string "true".
        if (this.returnAdvancedSymbols) {
            parameters
                    .put("returnadvancedsymbols", String.valueOf(this.returnAdvancedSymbols));
        }
        return parameters;
    }

    @Override
    public boolean validate() {
        return false;
    }
}
