package com.norvatia.ml.nlp.emailfeatureextractor.chainbuilder;

/**
 * Stand-in for the maker's chain builder (no registry serves it), with the members that
 * HTMLParserImplementation calls: the built chain runs the first handler.
 */
public class ChainBuilder<T> {

    private Chain<T> first;

    public static <T> ChainBuilder<T> chainBuilder() {
        return new ChainBuilder<>();
    }

    public ChainBuilder<T> first(Chain<T> handler) {
        this.first = handler;
        return this;
    }

    public Chain<T> build() {
        return first;
    }
}
