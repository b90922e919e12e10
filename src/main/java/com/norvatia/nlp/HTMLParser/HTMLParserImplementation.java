/*
 * Converts text that may hold HTML to plain text by running it through a chain with a single
 * HtmlFilterHandler backed by DLHTMLParser. The text travels in a Context: the original is set
 * before the chain runs, and the result is read back with getText afterwards.
 */
package com.norvatia.nlp.HTMLParser;

import com.norvatia.ml.nlp.emailfeatureextractor.Html2Text.Html2Text;
import com.norvatia.ml.nlp.emailfeatureextractor.chainbuilder.Chain;
import com.norvatia.ml.nlp.emailfeatureextractor.chainbuilder.ChainBuilder;
import com.norvatia.ml.nlp.emailfeatureextractor.context.Context;
import com.norvatia.ml.nlp.emailfeatureextractor.preprocessing.featureExctractors.HtmlFilterHandler;
import com.norvatia.ml.wrapper.exception.MLException;

public class HTMLParserImplementation {

    public static String parseHTML(String originalText)throws MLException{
        try{
            Html2Text htmlCleanser=new DLHTMLParser();
            HtmlFilterHandler handler=new HtmlFilterHandler(htmlCleanser);
            ChainBuilder<Context> chainBuilder = ChainBuilder.chainBuilder();
            Chain<Context> chain = chainBuilder.first(handler.handle).build();
            Context context = new Context();
            context.setOriginalText(originalText);
            chain.handle(context);

            return context.getText();
        }
        catch (Throwable t){
            // Any throwable, including errors, is wrapped, so callers see only MLException.
            throw new MLException("Exception in HTML Parsing",t);
        }

    }

}
