package com.github.google.sentencepiece;

import ai.djl.sentencepiece.SpTokenizer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the SentencePiece JNI wrapper that Vectorize was written against; no registry
 * serves it. Only the members Vectorize calls, handed on to DJL's SpTokenizer, which does the real
 * SentencePiece work.
 */
public class SentencePieceProcessor {

    private SpTokenizer tokenizer;

    /**
     * Loads a SentencePiece model file; a file that cannot be read throws UncheckedIOException.
     */
    public void load(String modelPath) {
        try {
            tokenizer = new SpTokenizer(Paths.get(modelPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The pieces of the text, in order.
     */
    public List<String> encodeAsPieces(String text) {
        return tokenizer.tokenize(text);
    }
}
