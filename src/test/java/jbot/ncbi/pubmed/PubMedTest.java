/*
 * Checks QueryTerm and the PubMed search, metadata and full-text link helpers end to end against
 * the local HTTP server from EUtilsStub, started once for the class with the JVM's http proxy
 * properties pointing at it. The expected ids, titles, authors and links come from the sample
 * records that server loads.
 */
package jbot.ncbi.pubmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import eutils.EUtilsStub;

/**
 * Runs the PubMed helpers against the E-utilities stand-in in stubs/.
 */
public class PubMedTest {
	
	private static HttpServer standIn;
	
	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = EUtilsStub.startAsProxy();
	}
	
	@AfterClass
	public static void stopStandIn() {
		standIn.stop(0);
	}
	
	@Test
	public void queryTermEndsInFieldTag() {
		assertEquals("marlowe[AU]", new QueryTerm("marlowe", QueryField.AUTHOR).toPubMedString());
	}
	
	@Test
	public void searcherNarrowsByPlainAndAuthorTerms() {
		PubMedSearcher searcher = new PubMedSearcher();
		searcher.addQueryTerm("alex");
		searcher.addQueryTerm(new QueryTerm("marlowe", QueryField.AUTHOR));
		// The server needs every term to match, so these 3 are the records with alex anywhere and
		// marlowe among the authors.
		assertEquals(3, searcher.numberOfSearchHits());
		assertEquals(Arrays.asList("19648927", "19561625", "18787691"), searcher.doSearch());
		assertEquals(Arrays.asList("19648927", "19561625"), searcher.doSearchForFirstN(2));
	}
	
	@Test
	public void hitCountBelongsToTheCurrentTerms() {
		PubMedSearcher searcher = new PubMedSearcher();
		// With no terms yet the expected count is 0; adding marlowe after alex cuts 4 hits to 3,
		// so the count must follow the current terms, not a result kept from an earlier query.
		assertEquals(0, searcher.numberOfSearchHits());
		searcher.addQueryTerm("alex");
		assertEquals(4, searcher.numberOfSearchHits());
		searcher.addQueryTerm("marlowe");
		assertEquals(3, searcher.numberOfSearchHits());
	}
	
	@Test
	public void metaDataRetrieverReadsTitleAuthorsJournalAndYear() {
		PubMedMetaDataRetriever retriever = new PubMedMetaDataRetriever(
				new LinkedList<String>(Arrays.asList("19648927", "19614591")));
		assertEquals("PMID: 19648927\n"
				+ "Title: Phylogenetic profiles of protein families in bacterial genomes.\n"
				+ "Authors: Marlowe AJ, Haddad R\n"
				+ "Journal: BMC Bioinformatics\n"
				+ "Year: 2009", retriever.getDataByID("19648927").toString());
		// its PubDate has a MedlineDate and no Year
		assertEquals("Year: ", retriever.getDataByID("19614591").toString().split("\n")[4]);
	}
	
	@Test
	public void metaDataRetrieverHasNoDataWhenTheFetchFails() {
		String port = System.getProperty("http.proxyPort");
		// nothing listens on port 1
		System.setProperty("http.proxyPort", "1");
		try {
			assertTrue(new PubMedMetaDataRetriever(new LinkedList<String>(Arrays.asList("19561625"))).getAllData().isEmpty());
		} finally {
			// Restores the server's port, since every test shares these JVM-wide properties.
			System.setProperty("http.proxyPort", port);
		}
	}
	
	@Test
	public void fullTextLinksOfTwoSegments() {
		LinkedList<String> ids = new LinkedList<String>();
		ids.add("19648927");
		// The 100 filler ids, which have no sample records, make 102 ids in all and push the last
		// two known ids into a later segment.
		for (int i = 0; i < 100; i++) {
			ids.add(String.valueOf(1000 + i));
		}
		ids.add("19561625");
		ids.add("18787691");
		PubMedFullTextLinkRetriever retriever = new PubMedFullTextLinkRetriever(ids);
		assertEquals("https://doi.org/10.5555/sample.19648927", retriever.getLink("19648927").getUrl());
		assertEquals("https://doi.org/10.5555/sample.19561625", retriever.getLink("19561625").getUrl());
		// This record has no DOI in the sample data, so the server sends its IdUrlSet with no Url.
		assertNull(retriever.getLink("18787691"));
		// Only the two ids that got a URL are expected to be kept; the fillers and the record
		// without a DOI add nothing.
		assertEquals(2, retriever.getLinks().size());
	}
}
