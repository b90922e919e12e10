/*
 * Wraps a list of embedding vectors as an Experiment whose observations are the vectors, indexed
 * by list position.
 */
package com.norvatia.nlp.clustering;

import java.util.ArrayList;

public class ClustertingExperiment implements Experiment {

    public ArrayList<ArrayList<Float>> vectors;
    public int numberofobservations;


    public ClustertingExperiment(ArrayList<ArrayList<Float>> vectors){
        this.vectors = vectors;
        // The count is fixed here and does not follow later changes to the list.
        this.numberofobservations = vectors.size();
    }

    @Override
    public int getNumberOfObservations() {
        return this.numberofobservations;
    }
}
