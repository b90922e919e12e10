package com.norvatia.ml.nlp.emailfeatureextractor.chainbuilder;

/**
 * Stand-in for the maker's handler chain (no registry serves it): one step over a context.
 */
@FunctionalInterface
public interface Chain<T> {

    void handle(T context);
}
