package com.norvatia.nlp.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.nlp.clustering.DissimilarityMetric.CosineDistanceMeasure;
import com.norvatia.nlp.clustering.agglomerationMethod.AgglomerationMethod;
import com.norvatia.nlp.clustering.agglomerationMethod.CentroidLinkage;
import com.norvatia.nlp.clustering.agglomerationMethod.CompleteLinkage;
import com.norvatia.nlp.clustering.agglomerationMethod.SingleLinkage;
import com.norvatia.nlp.clustering.dendogram.DendrogramBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HierarchicalAgglomerativeClustererTest {

    /** Joins the clustering parts as Vectorize.getclusters does. */
    private static Map cluster(AgglomerationMethod method, double threshold, float[]... points) {
        ArrayList<ArrayList<Float>> vectors = new ArrayList<>();
        for (float[] point : points) {
            ArrayList<Float> vector = new ArrayList<>();
            for (float value : point) {
                vector.add(value);
            }
            vectors.add(vector);
        }
        ClustertingExperiment exp = new ClustertingExperiment(vectors);
        DendrogramBuilder db = new DendrogramBuilder(exp.getNumberOfObservations());
        HierarchicalAgglomerativeClusterer clusterer = new HierarchicalAgglomerativeClusterer(exp, new CosineDistanceMeasure(), method);
        clusterer.setThreshold(threshold);
        clusterer.cluster(db);
        return db.getDendrogram().getclustersmap();
    }

    private static float[] angle(double degrees) {
        return new float[] {(float) Math.cos(Math.toRadians(degrees)), (float) Math.sin(Math.toRadians(degrees))};
    }

    @Test
    void nearParallelVectorsGroupWithinTheThreshold() {
        Map clusters = cluster(new SingleLinkage(), 0.1,
                new float[] {1, 0}, new float[] {0, 1}, new float[] {0.99f, 0.05f}, new float[] {0.05f, 2}, new float[] {0, 0});
        assertEquals(Map.of(0, List.of(0, 2), 1, List.of(1, 3), 2, List.of(4)), clusters);
        assertEquals(5, cluster(new SingleLinkage(), 0.0001, new float[] {1, 0}, new float[] {0.99f, 0.05f},
                new float[] {0, 1}, new float[] {0.05f, 2}, new float[] {1, 1}).size());
    }

    @Test
    void singleLinkageChainsWhereCompleteLinkageStops() {
        // 0-1 and 1-2 are each 30 degrees apart (distance 0.134), 0-2 is 60 degrees (distance 0.5).
        float[][] chain = {angle(0), angle(30), angle(60)};
        assertEquals(Map.of(0, List.of(0, 1, 2)), cluster(new SingleLinkage(), 0.2, chain));
        assertEquals(2, cluster(new CompleteLinkage(), 0.2, chain).size());
    }

    @Test
    void centroidLinkageGivesTheDistanceToTheWeightedCentre() {
        // Squared distances on a line: i at 0, j at 2, k at 5; the centre of i and j is 1 (sizes
        // 1 and 1) or 0.5 (sizes 3 and 1).
        assertEquals(16.0, new CentroidLinkage().computeDissimilarity(25, 9, 4, 1, 1, 1), 1e-9);
        assertEquals(20.25, new CentroidLinkage().computeDissimilarity(25, 9, 4, 3, 1, 1), 1e-9);
    }
}
