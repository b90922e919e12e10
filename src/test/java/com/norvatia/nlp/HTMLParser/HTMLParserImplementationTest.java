/*
 * Checks that parseHTML turns block markup into lines, strips tags and decodes entities.
 */
package com.norvatia.nlp.HTMLParser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HTMLParserImplementationTest {

    /**
     * Trims lines and drops blank ones, so the first test holds whatever spacing the parser puts
     * around blocks.
     */
    private static List<String> lines(String text) {
        return Arrays.stream(text.split("\n")).map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList());
    }

    @Test
    void paragraphsAndBreaksBecomeLinesAndMarkupIsStripped() throws Exception {
        String html = "<html><body><p>Hello team,</p><p>Please approve &lt;b&gt;this&lt;/b&gt; request.<br>Second line</p>"
                + "<table><tr><td>cell1</td><td>cell2</td></tr></table></body></html>";
        // Decoded &lt;b&gt; tags vanish like real ones, and table cells share one line joined by a
        // space.
        assertEquals(List.of("Hello team,", "Please approve this request.", "Second line", "cell1 cell2"),
                lines(HTMLParserImplementation.parseHTML(html)));
    }

    @Test
    void entitiesWithOrWithoutSemicolonBecomeTheirCharacter() throws Exception {
        assertEquals("Tom & Jerry don't \"agree\"",
                HTMLParserImplementation.parseHTML("<p>Tom &amp; Jerry don&#39;t &quot;agree&quot;</p>").trim());
        // Entities without their semicolon decode too.
        assertEquals("a & b's", HTMLParserImplementation.parseHTML("a &amp b&#39s").trim());
    }
}
