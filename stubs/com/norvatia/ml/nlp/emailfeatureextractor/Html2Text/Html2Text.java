package com.norvatia.ml.nlp.emailfeatureextractor.Html2Text;

/**
 * Stand-in for the maker's email feature extractor (no registry serves it): turns HTML into text.
 */
public interface Html2Text {

    String getPrettyPrintedText(String html);
}
