package jbot.ncbi.beans;

/**
 * The title, authors, journal, PMID and year of a PubMed article.
 */
public class PubMedMetaData {
	private String articleTitle;
	private String authors;
	private String journal;
	private String pmid;
	private String year;
	
	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}
	
	public void setAuthors(String authors) {
		this.authors = authors;
	}
	
	public void setJournal(String journal) {
		this.journal = journal;
	}
	
	public String getPmid() {
		return pmid;
	}
	
	public void setPmid(String pmid) {
		this.pmid = pmid;
	}
	
	public void setYear(String year) {
		this.year = year;
	}
	
	/**
	 * One labelled line for each field.
	 */
	@Override
	public String toString() {
		return "PMID: " + pmid + "\n"
			+ "Title: " + articleTitle + "\n"
			+ "Authors: " + authors + "\n"
			+ "Journal: " + journal + "\n"
			+ "Year: " + year;
	}
}
