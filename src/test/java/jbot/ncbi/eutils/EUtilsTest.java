/*
 * Checks ESearch, EFetch and ELink against the local HTTP server from EUtilsStub, which the class
 * setup starts once before any test and which the JVM's http proxy properties then reach; the last
 * step stops it. Each test builds a request object, runs it and compares the ids, or the XPath
 * results on the returned Document, with the sample records that server loads. The server splits
 * terms on "+" and spaces, needs every word to match and treats a trailing * as a prefix, which is
 * what the expected hit lists rely on.
 */
package jbot.ncbi.eutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;

import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import eutils.EUtilsStub;

/**
 * Runs ESearch, EFetch and ELink against the E-utilities stand-in in stubs/.
 */
public class EUtilsTest {

    /**
     * Shared by every test in the class: created in startStandIn and stopped in stopStandIn.
     */
    private static HttpServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = EUtilsStub.startAsProxy();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop(0);
    }

    private static String xpath(Document doc, String expression) throws Exception {
        // Evaluates to a string, so a count comes back as "2" and a path that finds no node gives
        // an empty string.
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    @Test
    public void eSearchCountsAndReturnsTheIdsMatchingAllTerms() {
        ESearch search = new ESearch("pubmed", "phylogen*");
        search.addQueryTerm("protein");
        assertEquals(2, search.getNumberOfSearchHits());
        assertEquals(Arrays.asList("19648927", "19335547"), search.runQuery());
        assertEquals(Arrays.asList("19648927"), search.runQuery(1));
        // The two terms end up in one term parameter joined by "+", which the server splits back
        // into words that must all match, so both narrow the same hit list.
        assertEquals("phylogen*+protein", search.getQueryTerm());
    }

    @Test
    public void eSearchSearchFieldRestrictsTheTerms() {
        ESearch search = new ESearch("pubmed", "marlowe");
        assertEquals(3, search.getNumberOfSearchHits());
        search.setSearchField("TI");
        // With the field set to TI the word is sought only in titles, so the count is expected to
        // drop from 3 to 0.
        assertEquals(0, search.getNumberOfSearchHits());
        search.setSearchField("AU");
        assertEquals(Arrays.asList("19648927", "19561625", "18787691"), search.runQuery(10));
    }

    @Test
    public void eSearchSendsTermsWithSpacesAndNonAsciiLetters() {
        // The space makes two words that must both match; the Ö checks that non-ASCII letters
        // arrive intact, since the server decodes the query as UTF-8 and its word split keeps
        // letters of any script.
        ESearch search = new ESearch("pubmed", "Östberg lindqvist");
        assertEquals(1, search.getNumberOfSearchHits());
        assertEquals(Arrays.asList("18761740"), search.runQuery());
    }

    @Test
    public void eSearchCountsNoHitsWhenTheAnswerHasNoCount() {
        // an unknown database gets an error answer
        ESearch search = new ESearch("pubmd", "alex");
        // The server answers any db other than pubmed with an ERROR element and no Count, which is
        // expected to read as zero hits and an empty id list.
        assertEquals(0, search.getNumberOfSearchHits());
        assertTrue(search.runQuery().isEmpty());
    }

    @Test
    public void eFetchGivesTheRecordsOfTheIds() throws Exception {
        Document doc = new EFetch("pubmed", new LinkedList<String>(Arrays.asList("19561625", "18787691")))
                .getEFetchResult();
        // The server returns records in the order of the requested ids, not file order, so
        // positions 1 and 2 follow the list.
        assertEquals("2", xpath(doc, "count(/PubmedArticleSet/PubmedArticle)"));
        assertEquals("19561625", xpath(doc, "//PubmedArticle[1]/MedlineCitation/PMID"));
        assertEquals("18787691", xpath(doc, "//PubmedArticle[2]/MedlineCitation/PMID"));
    }

    @Test
    public void eLinkGivesTheFullTextUrlOfARecordWithADoi() throws Exception {
        ELink link = new ELink();
        link.setDbfrom("pubmed");
        link.setCmd("prlinks");
        link.addID("18787691");
        link.addID("19648927");
        Document doc = link.runQuery();
        assertEquals("https://doi.org/10.5555/sample.19648927",
                xpath(doc, "//IdUrlSet[Id='19648927']/ObjUrl/Url"));
        // The server writes an ObjUrl only for a record with a DOI, so the record without one
        // yields an empty string here.
        assertTrue(xpath(doc, "//IdUrlSet[Id='18787691']/ObjUrl/Url").isEmpty());
    }
}
