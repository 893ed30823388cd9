/*
 * Looks up full-text links for a list of PubMed ids, and does all the network work inside the
 * constructor. The ids are split into batches of perQuery, and each batch becomes one ELink
 * request URL whose XML reply is parsed into main_doc. For each id in the batch, an XPath query
 * with that id bound as a variable pulls the matching Url text out of the reply. Ids with a
 * non-empty URL are stored both in the links list and in the id-keyed index, which getLink and
 * getLinks read once construction finishes.
 */
package jbot.ncbi.pubmed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jbot.ncbi.beans.UrlIdBean;
import jbot.util.SegmentedCollection;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class PubMedFullTextLinkRetriever {
	LinkedList<String> pmids;
	LinkedList<UrlIdBean> links;
	HashMap<String,UrlIdBean> index;
	XPathFactory fact;
	Document main_doc;
	/**
	 * Number of ids sent in one ELink request; the field initializer runs before the constructor
	 * body, so segmentation sees 100.
	 */
	int perQuery = 100;
	
	public PubMedFullTextLinkRetriever(LinkedList<String> PMIDs) {
		fact = XPathFactory.newInstance();
		pmids = PMIDs;
		links = new LinkedList<UrlIdBean>();
		index = new HashMap<String,UrlIdBean>();
		SegmentedCollection<String> segger = new SegmentedCollection<String>(PMIDs,perQuery);
		while(segger.hasMoreSegments()) {
			LinkedList<String> list = segger.getNextSegment();
			String url = setupELinkUrl(list);
			try {

			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    // do not resolve external entities or DTDs from the remote document
			    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			    dbf.setExpandEntityReferences(false);
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    main_doc = db.parse(url);
			        
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			} catch (ParserConfigurationException ex) {
				ex.printStackTrace();
			} catch (SAXException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Every id of the current batch is searched in the single reply document for that
			// batch.
			for(String pubmedID : list) {
				UrlIdBean ub = new UrlIdBean(pubmedID);
				extractURL(main_doc,ub);
				// Only ids with a non-empty URL are kept, so getLink returns null for ids the
				// reply had no link for.
				if(ub.getUrl() != null && ub.getUrl().length()>0) {
					links.add(ub);
					index.put(pubmedID, ub);
				}
			}
		}
	}
	
	/**
	 * Joins the ids with commas and no trailing separator, e.g. ["1","2","3"] gives "1,2,3"; an
	 * empty list gives "".
	 */
	private String generateIdString(LinkedList<String> list) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(String elem : list) {
			if(first) {
				sb.append(elem);
				first = false;
			}
			else {
				sb.append("," + elem);
			}
		}
		return sb.toString();
	}
	
	private String setupELinkUrl(LinkedList<String> list) {
		String start = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/elink.fcgi?dbfrom=pubmed&id=";
		String idstring = generateIdString(list);
		String end = "&retmode=xml&cmd=prlinks";
		// For ids ["1","2"] this yields the ELink base with id=1,2 followed by
		// &retmode=xml&cmd=prlinks.
		String r = start + idstring + end;
		return r;
	}
	
	private void extractURL(Document doc,UrlIdBean idbean) {
		try {
			// Evaluating as NODE returns the first matching Url text node, or null when the reply
			// holds no IdUrlSet for this id, leaving the bean's URL unset.
			Node n = (Node)constructIDSpecificXpath(idbean.getId()).evaluate(doc,XPathConstants.NODE);
			if(n != null) {
				String url = n.getNodeValue();
				idbean.setUrl(url);
			}
		} catch (XPathExpressionException ex) {
			Logger.getLogger(PubMedFullTextLinkRetriever.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	private XPathExpression constructIDSpecificXpath(String id) {
		// Selects the Url text under the IdUrlSet whose Id child text equals the bound $id
		// variable.
		String xp = "/eLinkResult/LinkSet/IdUrlList/IdUrlSet[./Id/text()=$id]/ObjUrl/Url/text()";
		if(fact == null) fact = XPathFactory.newInstance();
		XPathExpression exp = null;
		try {
			XPath xpath = fact.newXPath();
			// the id is bound as a variable instead of being spliced into the expression
			xpath.setXPathVariableResolver(name -> id);
			exp = xpath.compile(xp);
		} catch (XPathExpressionException ex) {
			Logger.getLogger(PubMedFullTextLinkRetriever.class.getName()).log(Level.SEVERE, null, ex);
		}
		return exp;
	}
	
	/**
	 * Returns null for ids that were never requested or had no link.
	 */
	public UrlIdBean getLink(String id) {
		return index.get(id);
	}
	
	public LinkedList<UrlIdBean> getLinks() {
		return links;
	}
	
	public static void main(String[] args) {
		String[] ar = {"19648927"};
		LinkedList<String> ids = new LinkedList<String>();
		for (int i = 0; i < ar.length; i++) {
			String string = ar[i];
			ids.add(string);
		}
		PubMedFullTextLinkRetriever ret = new PubMedFullTextLinkRetriever(ids);
		
		for (int i = 0; i < ar.length; i++) {
			String string = ar[i];
			UrlIdBean link = ret.getLink(string);
			System.out.println("id: " + string + " url: " + (link == null ? "none" : link.getUrl()));
		}
	}
}
