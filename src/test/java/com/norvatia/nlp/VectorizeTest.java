/*
 * Exercises Vectorize end to end: embedding, batching, similarity search, clustering, the fixed
 * set, and status prediction for single lines and HTML emails. Two instances are loaded once in
 * @BeforeAll: a fixed-threshold one with a headers file and a variable-threshold one. Every test
 * shares them and the fixed set built by the first one, so no test may change them.
 */
package com.norvatia.nlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the jobs through Vectorize on the tiny models that make_models.py made. */
class VectorizeTest {

    private static Vectorize vectorize;
    /**
     * Built with variable thresholds 0.3, 20 and 0.85, which get_config_for_predict_status shows
     * as the short-text cosine threshold, the length cut and the content threshold.
     */
    private static Vectorize variable;
    private static HashMap fixedSet;

    private static String path(String name) throws Exception {
        // A missing resource makes getResource return null, so the test fails with
        // NullPointerException rather than a missing-file error.
        return Paths.get(VectorizeTest.class.getResource("/" + name).toURI()).toString();
    }

    private static ArrayList<String> list(String... sentences) {
        return new ArrayList<>(Arrays.asList(sentences));
    }

    private static ArrayList<Float> vector(float... values) {
        ArrayList<Float> vector = new ArrayList<>();
        for (float value : values) {
            vector.add(value);
        }
        return vector;
    }

    private static void assertVectorEquals(List<Float> expected, List<Float> actual) {
        // Sizes are compared first, so a short vector fails here rather than with an index error
        // in the loop.
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), actual.get(i), 1e-5);
        }
    }

    @BeforeAll
    static void load() throws Exception {
        vectorize = new Vectorize(path("vocab.txt"), path("embedding.onnx"), path("spm.model"), path("classifier.onnx"),
                path("headers.txt"), false);
        variable = new Vectorize(path("vocab.txt"), path("embedding.onnx"), path("spm.model"), path("classifier.onnx"),
                true, 0.3, 20, 0.85);
        fixedSet = vectorize.construct_fixed_set(path("fixed_set.csv"));
    }

    @Test
    void thresholdModeMustMatchTheArgumentsAndPicksTheConfig() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new Vectorize(path("vocab.txt"), path("embedding.onnx"),
                path("spm.model"), path("classifier.onnx"), true));
        // Texts shorter than 20 characters take the 0.3 threshold; at 20 characters, 0.4 applies
        // as in fixed mode, with content 0.85 and top_k 5.
        assertEquals(0.3, variable.get_config_for_predict_status("x".repeat(19)).get("cosine_threshold"));
        Map config = variable.get_config_for_predict_status("x".repeat(20));
        assertEquals(List.of(0.4, 0.85, 5), List.of(config.get("cosine_threshold"), config.get("content_threshold"), config.get("top_k")));
        config = vectorize.get_config_for_predict_status("x");
        // Fixed mode uses a content threshold of 0.0, so the classifier's score never blocks a
        // label.
        assertEquals(List.of(0.4, 0.0), List.of(config.get("cosine_threshold"), config.get("content_threshold")));
    }

    @Test
    void processGivesOneVectorASentenceInOrderAndAveragesChunks() throws Exception {
        ArrayList<ArrayList<Float>> vectors = vectorize.process(list("please approve the request", "send me the report", "price 5 €"));
        assertEquals(3, vectors.size());
        assertEquals(384, vectors.get(0).size());
        // A sentence's vector is the same alone as in a batch, so batching it with other sentences
        // does not change it.
        assertVectorEquals(vectorize.process(list("send me the report")).get(0), vectors.get(1));
        // 130 one-piece words make chunks of 120 and 10 pieces, whose vectors are averaged.
        String first = "approve ".repeat(120).trim();
        String second = "request ".repeat(10).trim();
        ArrayList<Float> expected = vectorize.average_vectors(vectorize.process(list(first, second)));
        assertVectorEquals(expected, vectorize.process(list(first + " " + second)).get(0));
    }

    @Test
    void batchingCutsALongInputToTheCapEndingInTheEndId() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 125; i++) {
            ids.add(7);
        }
        ArrayList<ArrayList<Integer>> inputs = new ArrayList<>(List.of(ids));
        Map<String, ArrayList> features = vectorize.batching(inputs);
        List<Integer> cut = (List<Integer>) features.get("input_ids").get(0);
        // 125 ids are cut to 122, the cap, with id 2 in the last place, and the attention mask is
        // cut to match.
        assertEquals(122, cut.size());
        assertEquals(2, cut.get(121));
        assertEquals(122, ((List<Integer>) features.get("attention_mask").get(0)).size());
    }

    @Test
    void similarSentencesByTextAndByVectors() throws Exception {
        ArrayList<String> sentences = list("please approve the leave request", "send me the report", "the meeting is moved to thursday");
        // The text form returns the matching sentences themselves.
        assertEquals(List.of("please approve the leave request"), vectorize.get_similar_sentence(sentences, "please approve the request"));
        ArrayList<ArrayList<Float>> vectors = vectorize.process(sentences);
        ArrayList<Float> query = vectorize.process(list("can you send me the report")).get(0);
        // The vector form returns indices: 0.2 admits only the report sentence, while 2.0 admits
        // all three.
        assertEquals(List.of(1), vectorize.get_similar_sentence(vectors, query, 0.2));
        assertEquals(List.of(0, 1, 2), vectorize.get_similar_sentence(vectors, query, 2.0));
    }

    @Test
    void clustersOfSentencesAndOfVectors() throws Exception {
        ArrayList<String> sentences = list("please approve the request", "send me the report", "please approve the leave request",
                "can you send me the report");
        // Cluster ids key lists of sentence indices; Map equality ignores key order, but List
        // equality requires each member list in ascending order.
        assertEquals(Map.of(0, List.of(0, 2), 1, List.of(1, 3)), vectorize.getclusters(sentences, "Average"));
        ArrayList vectors = vectorize.process(sentences);
        // Complete linkage at 0.1 on the vectors keeps the two approve sentences apart, while the
        // two report sentences still cluster.
        assertEquals(Map.of(0, List.of(0), 1, List.of(1, 3), 2, List.of(2)), vectorize.getclusters(vectors, "Complete", 0.1));
    }

    private static ArrayList<Float> angle(double degrees) {
        return vector((float) Math.cos(Math.toRadians(degrees)), (float) Math.sin(Math.toRadians(degrees)));
    }

    @Test
    void nearParallelVectorsClusterWithinTheThreshold() throws Exception {
        // The zero vector (4) has no direction and stays alone, while (0.05, 2) joins (0, 1)
        // despite its length.
        ArrayList points = new ArrayList<>(List.of(vector(1, 0), vector(0, 1), vector(0.99f, 0.05f), vector(0.05f, 2), vector(0, 0)));
        assertEquals(Map.of(0, List.of(0, 2), 1, List.of(1, 3), 2, List.of(4)), vectorize.getclusters(points, "Single", 0.1));
        points = new ArrayList<>(List.of(vector(1, 0), vector(0.99f, 0.05f), vector(0, 1), vector(0.05f, 2), vector(1, 1)));
        // At 0.0001 even (1, 0) and (0.99, 0.05), about 0.0013 apart, stay separate, leaving five
        // singletons.
        assertEquals(5, vectorize.getclusters(points, "Single", 0.0001).size());
    }

    @Test
    void singleLinkageChainsWhereCompleteLinkageStops() throws Exception {
        // 0-1 and 1-2 are each 30 degrees apart (distance 0.134), 0-2 is 60 degrees (distance 0.5).
        ArrayList chain = new ArrayList<>(List.of(angle(0), angle(30), angle(60)));
        assertEquals(Map.of(0, List.of(0, 1, 2)), vectorize.getclusters(chain, "Single", 0.2));
        // Complete linkage merges one 30-degree pair, then finds the third point at max(0.5,
        // 0.134) = 0.5 > 0.2 and stops at two clusters.
        assertEquals(2, vectorize.getclusters(chain, "Complete", 0.2).size());
    }

    @Test
    void fixedSetHoldsPreprocessedSentencesLabelsAndVectors() throws Exception {
        // Eight CSV rows keyed by index, each holding the sentence, its label and the sentence's
        // vector.
        assertEquals(8, fixedSet.size());
        Map row = (Map) fixedSet.get(4);
        assertEquals("don't approve the purchase order", row.get("sentence"));
        assertEquals(0, row.get("label"));
        assertVectorEquals(vectorize.process(list("don't approve the purchase order")).get(0), (List<Float>) row.get("vector"));
    }

    @Test
    void emailLinesGetTheirClass() throws Exception {
        assertEquals(0, vectorize.predict_email_content("From: John Smith").get("prediction"));
        assertEquals(1, vectorize.predict_email_content("Best regards,").get("prediction"));
        assertEquals(2, vectorize.predict_email_content("Can you send me the report by Friday?").get("prediction"));
        // Class 3 is the separator line, and it scores exactly 1.0.
        assertEquals(Map.of("prediction", 3, "score", 1.0), vectorize.predict_email_content("----- Original Message -----"));
    }

    @Test
    void statusOfOneLine() throws Exception {
        assertEquals(1, vectorize.predict_status("Please approve the leave request.", fixedSet, false).get("label"));
        Map vote = vectorize.predict_status("Can you send me the report by Friday?", fixedSet, false);
        assertEquals(List.of(2, 1.0), List.of(vote.get("label"), vote.get("confidence_score")));
        // The two nearest rows are labelled 1 and 0: a tie gives no decision.
        assertEquals(-1, vectorize.predict_status("Please approve the request", fixedSet, false).get("label"));
        // Blank text gives no decision.
        assertEquals(-1, vectorize.predict_status("   ", fixedSet, false).get("label"));
        assertEquals(1, vectorize.predict_status("Leave request", fixedSet, false).get("label"));
        // The boolean turns this short line's label 1 into -1.
        assertEquals(-1, vectorize.predict_status("Leave request", fixedSet, true).get("label"));
        // Variable mode: the classifier's content score must reach 0.85.
        assertEquals(2, variable.predict_status("Can you send me the report by Friday?", fixedSet, false).get("label"));
        assertEquals(1, vectorize.predict_status("I approve the request, go ahead.", fixedSet, false).get("label"));
        // The line is labelled 1 in fixed mode, where content needs only 0.0, but it misses the
        // 0.85 bar in variable mode.
        assertEquals(-1, variable.predict_status("I approve the request, go ahead.", fixedSet, false).get("label"));
    }

    @Test
    void voteCountsTheNearestWithinTheThreshold() throws Exception {
        HashMap set = new HashMap();
        float[][] points = {{1, 0}, {1, 0.1f}, {1, 0.2f}, {0, 1}};
        int[] labels = {1, 1, 0, 2};
        for (int i = 0; i < points.length; i++) {
            set.put(i, new HashMap(Map.of("vector", vector(points[i]), "label", labels[i], "sentence", "s" + i)));
        }
        // By cosine distance, rows 0 to 3 lie about 0.0013, 0.0012, 0.011 and 0.95 from (1, 0.05),
        // so the three within 0.1 vote 1, 1, 0: label 1 with confidence 2/3.
        Map result = vectorize.predict_status(vector(1, 0.05f), set, 5, 0.1);
        assertEquals(List.of(1, 2.0 / 3, false), List.of(result.get("label"), result.get("confidence_score"), result.get("exact_match")));
        // With top_k 2, only rows 1 and 2 count, nearly equidistant from (1, 0.15); their labels 1
        // and 0 tie, so there is no decision.
        assertEquals(-1, vectorize.predict_status(vector(1, 0.15f), set, 2, 0.1).get("label"));
        // top_k 1 keeps only row 1, the nearest, so the vote is unanimous.
        assertEquals(1.0, vectorize.predict_status(vector(1, 0.05f), set, 1, 0.1).get("confidence_score"));
        // The nearest row, row 2, lies about 0.035 away, beyond 0.001, so nothing votes.
        assertEquals(-1, vectorize.predict_status(vector(1, 0.5f), set, 5, 0.001).get("label"));
    }

    @Test
    void statusOfAnHtmlEmail() throws Exception {
        String html = Files.readString(Path.of(path("email.html")));
        Map result = vectorize.predict_status_html(html, fixedSet, false);
        assertEquals(1, result.get("label"));
        assertEquals("I approve the request, go ahead.", result.get("predicted_string"));
        // The sign-off after the status ends the scan.
        assertEquals("Hi team,\nI approve the request, go ahead.\nThe meeting is moved to Thursday.", result.get("email"));
        // The boolean drops the greeting line from the returned email.
        assertEquals("I approve the request, go ahead.\nThe meeting is moved to Thursday.",
                vectorize.predict_status_html(html, fixedSet, true).get("email"));
        result = vectorize.predict_status_html("<p>Dear all,</p><p>See the notes below.</p><p>----- Original Message -----</p>"
                + "<p>Please approve the leave request.</p>", fixedSet, false);
        // Text after the quoted-message separator is neither scanned nor returned, so its approve
        // line gives no label.
        assertEquals(List.of(-1, "Dear all,\nSee the notes below."), List.of(result.get("label"), result.get("email")));
    }
}
