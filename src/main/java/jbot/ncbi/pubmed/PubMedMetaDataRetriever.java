/*
 * Fetches PubMed records for a list of ids and turns each article into a PubMedMetaData keyed by
 * PMID. The constructor runs EFetch once and hands the resulting Document to processResult, which
 * selects every PubmedArticle element and passes each one to processPMANode. That method fills
 * title, authors, journal, PMID and year through the extract methods. Those methods compile their
 * XPath on first use, cache it in a field, and evaluate relative paths against the current article
 * node. Results are read afterwards through getAllData or getDataByID.
 */
package jbot.ncbi.pubmed;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jbot.ncbi.beans.PubMedAuthor;
import jbot.ncbi.beans.PubMedMetaData;
import jbot.ncbi.eutils.EFetch;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubMedMetaDataRetriever {
	private EFetch eFetch;
	private XPathFactory fact;
	/**
	 * Keyed by the PMID text found in each article, not by the requested ids; an article without a
	 * PMID is stored under "".
	 */
	private HashMap<String,PubMedMetaData> allData;
	private XPathExpression titleExp;
	private XPathExpression authorsExp;
	private XPathExpression journalExp;
	private XPathExpression pmidExp;
	private XPathExpression yearExp;	
	
	
	public PubMedMetaDataRetriever(LinkedList<String> ids) {
		eFetch = new EFetch("pubmed",ids);
		allData = new HashMap<String,PubMedMetaData>();
		Document d = eFetch.getEFetchResult();
		processResult(d);
	}
	
	public EFetch getEFetch() {
		return eFetch;
	}
	
	private void processResult(Document doc) {
		// Absolute path, evaluated from the document root; the extract methods use relative paths
		// evaluated against each article node instead.
		XPathExpression exp = genXP("/PubmedArticleSet/PubmedArticle");
		NodeList nl = getNLFromXP(doc,exp);
		// nl is null when the fetch failed and doc is null; then there is no data
		if(nl != null) {
			for(int i=0;i!=nl.getLength();i++) {
				Node pubMedArticle = nl.item(i);
				processPMANode(pubMedArticle);
			}
		}
	}
	
	private void processPMANode(Node aNode) {
		PubMedMetaData data = new PubMedMetaData();
		String title = extractTitle(aNode);
		data.setArticleTitle(title);
		String authors = extractAuthors(aNode);
		data.setAuthors(authors);
		String journal = extractJournal(aNode);
		data.setJournal(journal);
		String pmid = extractPMID(aNode);
		data.setPmid(pmid);
		String year = extractYear(aNode);
		data.setYear(year);
		// A later article with the same PMID replaces the earlier entry.
		allData.put(data.getPmid(),data);
	}
	
	private String extractYear(Node n) {
		// Returns "" when the article has no PubDate Year element, for example when only a
		// MedlineDate is present.
		String r = "";
		// Compiled once and reused for every article; the path is relative, so it only makes sense
		// when evaluated against a PubmedArticle node.
		if(yearExp == null) {
			yearExp = genXP("MedlineCitation/Article/Journal/JournalIssue/PubDate/Year/text()");
		}
		Node rN = getNFromXP(n,yearExp);
		if(rN != null) {
			r = rN.getNodeValue();
		}
		return r;
	}
	
	private String extractPMID(Node n) {
		String r = "";
		if(pmidExp == null) {
			pmidExp = genXP("MedlineCitation/PMID/text()");
		}
		Node rN = getNFromXP(n,pmidExp);
		if(rN != null) {
			r = rN.getNodeValue();
		}
		return r;		
	}

	private String extractJournal(Node n) {
		String r = "";
		if(journalExp == null) {
			journalExp = genXP("MedlineCitation/Article/Journal/Title/text()");
		}
		Node rN = getNFromXP(n,journalExp);
		if(rN != null) {
			r = rN.getNodeValue();
		}
		return r;
	}
	
	private String extractTitle(Node n) {
		String r = "";
		if(titleExp == null) {
			titleExp = genXP("MedlineCitation/Article/ArticleTitle/text()");
		}
		Node rN = getNFromXP(n,titleExp);
		if(rN != null) {
			r = rN.getNodeValue();
		}
		return r;
	}
	
	/**
	 * Builds one string of all authors joined by ", ", each rendered by PubMedAuthor.toString; two
	 * authors give "A, B" and no authors give "".
	 */
	private String extractAuthors(Node n) {
		StringBuilder sb = new StringBuilder();
		if(authorsExp == null) {
			authorsExp = genXP("MedlineCitation/Article/AuthorList/Author");
		}
		NodeList list = getNLFromXP(n,authorsExp);
		boolean first = true;
	    for (int i = 0; i < list.getLength(); i++) {
	        PubMedAuthor au = new PubMedAuthor();
	    	Node t = list.item(i);
	        NodeList tc = t.getChildNodes();
	        // Child elements are matched by name; any children other than LastName, ForeName and
	        // Initials are ignored.
	        for (int j = 0; j < tc.getLength(); j++) {
				Node c = tc.item(j);
				if(c.getNodeName().equals("LastName")) {
					au.setLastName(c.getTextContent());
				}
				else if(c.getNodeName().equals("ForeName")) {
                    au.setFirstName(c.getTextContent());
				}
				else if(c.getNodeName().equals("Initials")) {
					au.setInitials(c.getTextContent());
				}
			}
	        // The first flag keeps a separator from being put before the first author.
	        if(first) {
	        	sb.append(au.toString());
	        	first = false;
	        }
	        else {
	        	sb.append(", " + au.toString());
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Each call creates a fresh XPath from the shared factory; on a compile error it logs and
	 * returns null.
	 */
	private XPathExpression genXP(String exp) {
		if(fact == null) {
			fact = XPathFactory.newInstance();
		}
		XPathExpression r = null;
		try {
			r = fact.newXPath().compile(exp);
		} catch (XPathExpressionException ex) {
			Logger.getLogger(PubMedMetaDataRetriever.class.getName()).log(Level.SEVERE, null, ex);
		}
		return r;
	}
	
	/**
	 * Returns every matching node as a NodeList, or null after logging if evaluation throws.
	 */
	private NodeList getNLFromXP(Node n,XPathExpression exp) {
		NodeList nl = null;
		try{
			nl = (NodeList)exp.evaluate(n,XPathConstants.NODESET);
		} catch (XPathExpressionException ex) {
			Logger.getLogger(PubMedMetaDataRetriever.class.getName()).log(Level.SEVERE, null, ex);
		}
		return nl;
	}
	
	/**
	 * NODE evaluation yields the first match in document order, or null when nothing matches or
	 * evaluation throws.
	 */
	private Node getNFromXP(Node n,XPathExpression exp) {
		Node r = null;
		try{
			r = (Node)exp.evaluate(n,XPathConstants.NODE);
		} catch (XPathExpressionException ex) {
			Logger.getLogger(PubMedMetaDataRetriever.class.getName()).log(Level.SEVERE, null, ex);
		}
		return r;
	}
	
	/**
	 * Returns the live map rather than a copy, so changes by callers affect later lookups.
	 */
	public HashMap<String,PubMedMetaData> getAllData() {
		return allData;
	}
	
	public PubMedMetaData getDataByID(String id) {
		return allData.get(id);
	}
	
	
	public static void main(String[] args) {
		LinkedList<String> ids = new LinkedList<String>();
		ids.add("19561625");
		ids.add("18761740");
		ids.add("18787691");
		ids.add("19614591");
		ids.add("19335547");
		PubMedMetaDataRetriever ret = new PubMedMetaDataRetriever(ids);
		HashMap<String,PubMedMetaData> map = ret.getAllData();
		for (String string : map.keySet()) {
			PubMedMetaData data = map.get(string);
			System.out.println(data);
			System.out.println("");
		}
		
		
	}
	
	
}
