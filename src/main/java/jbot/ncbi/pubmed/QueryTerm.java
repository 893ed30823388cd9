package jbot.ncbi.pubmed;

/**
 * A search term restricted to one PubMed field.
 */
public class QueryTerm {
	private String term;
	private QueryField field;
	
	public QueryTerm(String term, QueryField field) {
		this.term = term;
		this.field = field;
	}
	
	/**
	 * The term followed by the field's tag, e.g. "marlowe[AU]".
	 */
	public String toPubMedString() {
		return term + field.getPubMedField();
	}
}
