/*
 * Collects the edit errors of one table into two lists that keep insertion order; callers decide
 * which list an error belongs to.
 */
package com.esri.core.geodatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit errors of one table, feature errors and attachment errors apart.
 */
public class GeodatabaseFeatureTableEditErrors {

    private final List<GeodatabaseEditError> featureErrors = new ArrayList<GeodatabaseEditError>();
    private final List<GeodatabaseEditError> attachmentErrors = new ArrayList<GeodatabaseEditError>();

    public void addFeatureError(GeodatabaseEditError error) {
        featureErrors.add(error);
    }

    public void addAttachmentError(GeodatabaseEditError error) {
        attachmentErrors.add(error);
    }

    /**
     * Returns the live list, so a later add shows up in a list already obtained.
     */
    public List<GeodatabaseEditError> getFeatureEditErrors() {
        return featureErrors;
    }

    public List<GeodatabaseEditError> getAttachmentEditErrors() {
        return attachmentErrors;
    }
}
