package jbot.ncbi.pubmed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PubMedTest {
	
	@Test
	public void queryTermEndsInFieldTag() {
		assertEquals("marlowe[AU]", new QueryTerm("marlowe", QueryField.AUTHOR).toPubMedString());
	}
}
