/*
 * Checks the centroid update against squared distances on a line.
 */
package com.norvatia.nlp.clustering.agglomerationMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CentroidLinkageTest {

    @Test
    void centroidLinkageGivesTheDistanceToTheWeightedCentre() {
        // Squared distances on a line: i at 0, j at 2, k at 5; the centre of i and j is 1 (sizes
        // 1 and 1) or 0.5 (sizes 3 and 1).
        assertEquals(16.0, new CentroidLinkage().computeDissimilarity(25, 9, 4, 1, 1, 1), 1e-9);
        // Sizes 1 and 1 give (25+9)/2 - 4/4 = 16, and sizes 3 and 1 give (75+9)/4 - 12/16 = 20.25.
        assertEquals(20.25, new CentroidLinkage().computeDissimilarity(25, 9, 4, 3, 1, 1), 1e-9);
    }
}
