package com.norvatia.ml.nlp.emailfeatureextractor.preprocessing.featureExctractors;

import com.norvatia.ml.nlp.emailfeatureextractor.Html2Text.Html2Text;
import com.norvatia.ml.nlp.emailfeatureextractor.chainbuilder.Chain;
import com.norvatia.ml.nlp.emailfeatureextractor.context.Context;

/**
 * Stand-in for the maker's HTML filter step (no registry serves it): sets the context's text to
 * the Html2Text text of its original text.
 */
public class HtmlFilterHandler {

    public final Chain<Context> handle;

    public HtmlFilterHandler(Html2Text html2Text) {
        this.handle = context -> context.setText(html2Text.getPrettyPrintedText(context.getOriginalText()));
    }
}
