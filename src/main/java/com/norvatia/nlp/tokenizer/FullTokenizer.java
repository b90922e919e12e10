/*
 * Turns SentencePiece pieces into vocabulary ids by lookup in the map held since construction; the
 * result has exactly one id per piece, in input order.
 */
package com.norvatia.nlp.tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps SentencePiece pieces to the ids of the vocab file that Vectorize loads.
 */
public class FullTokenizer {

    private final Map<String, Integer> vocab;

    public FullTokenizer(Map<String, Integer> vocab) {
        this.vocab = vocab;
    }

    /**
     * One id a piece, in order; a piece the vocab lacks takes the id of "<unk>".
     */
    public ArrayList<Integer> convertTokensToIds(List<String> tokens) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String token : tokens) {
            Integer id = vocab.get(token);
            // If the vocab has no "<unk>" entry, an unknown piece adds null.
            ids.add(id != null ? id : vocab.get("<unk>"));
        }
        return ids;
    }
}
