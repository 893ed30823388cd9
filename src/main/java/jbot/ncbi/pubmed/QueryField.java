/*
 * Each constant pairs a display label with a PubMed field tag such as "[TI]"; toString returns the
 * label for display, while getPubMedField gives the tag used in queries.
 */
package jbot.ncbi.pubmed;

public enum QueryField {
	ALL_FIELDS("All Fields","[ALL]"),
	TITLE("Title","[TI]"),
	AUTHOR("Author","[AU]"),
	TITLE_ABSTRACT("Title / abstract","[TIAB]"),
	JOURNAL_TITLE("Journal Title","[TA]"),
	YEAR("Year","[DP]"),
	VOLUME("Volume","[VI]"),
	ISSUE("Issue","[IP]");
	
	private String visibleField;
	private String pubMedField;
	
	QueryField(String visibleField,String pubMedField) {
		this.visibleField = visibleField;
		this.pubMedField = pubMedField;
	}
	
	public String getPubMedField() {
		return pubMedField;
	}
	
	public String getVisibleField() {
		return visibleField;
	}	
	
	@Override
	public String toString() {
		return getVisibleField();
	}
}
