/*
 * Loads the models through Vectorize and labels one HTML email against the fixed set read from a
 * CSV. It then clusters the remaining command-line sentences with average linkage and prints each
 * cluster's members. Everything goes through the one Vectorize instance, so it must exist before
 * construct_fixed_set, whose rows carry the vectors it computes.
 */
import com.norvatia.nlp.Vectorize;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Usage: Example VOCAB EMBEDDING_ONNX SENTENCEPIECE_MODEL CLASSIFIER_ONNX FIXED_SET_CSV EMAIL_HTML SENTENCE...
 * Prints the predicted status and text of the email, then the clusters of the sentences.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Fixed-threshold mode: passing true with only these four paths throws
        // IllegalArgumentException, as VectorizeTest checks.
        Vectorize vectorize = new Vectorize(args[0], args[1], args[2], args[3], false);
        HashMap fixedSet = vectorize.construct_fixed_set(args[4]);

        Map result = vectorize.predict_status_html(Files.readString(Path.of(args[5])), fixedSet, false);
        System.out.println("label: " + result.get("label") + " (confidence " + result.get("confidence_score") + ")");
        System.out.println("predicted from: " + result.get("predicted_string"));
        System.out.println("email:\n" + result.get("email"));

        ArrayList<String> sentences = new ArrayList<>(Arrays.asList(args).subList(6, args.length));
        Map clusters = vectorize.getclusters(sentences, "Average");
        for (Object key : clusters.keySet()) {
            StringBuilder line = new StringBuilder("cluster " + key + ":");
            for (Object index : (Iterable) clusters.get(key)) {
                // Cluster members are indices into sentences, so each one is printed by looking
                // its sentence up.
                line.append(" [").append(sentences.get((Integer) index)).append("]");
            }
            System.out.println(line);
        }
    }
}
