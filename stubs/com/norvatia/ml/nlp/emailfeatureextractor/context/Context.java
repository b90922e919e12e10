package com.norvatia.ml.nlp.emailfeatureextractor.context;

/**
 * Stand-in for the maker's feature-extraction context (no registry serves it): the original text
 * and the text that the handlers leave.
 */
public class Context {

    private String originalText;
    private String text;

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
