package jbot.ncbi.beans;

/**
 * A PubMed ID and the URL of its full text.
 */
public class UrlIdBean {
	private String id;
	private String url;
	
	public UrlIdBean(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
}
