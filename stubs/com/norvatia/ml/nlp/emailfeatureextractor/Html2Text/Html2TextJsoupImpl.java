package com.norvatia.ml.nlp.emailfeatureextractor.Html2Text;

/**
 * Stand-in for the maker's jsoup-based Html2Text base class (no registry serves it); subclasses
 * such as DLHTMLParser give getPrettyPrintedText.
 */
public abstract class Html2TextJsoupImpl implements Html2Text {
}
