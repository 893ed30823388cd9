package jbot.ncbi.eutils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class implements the ESearch utility class,
 * from the NCBI e-utils.
 *
 */
public class ESearch {

    /**
     * the database we want to retrieve from
     */
    private String database;
    /**
     * the term we want to query
     */
    private String queryTerm;
    /**
     * the terms of the current search, these are concatenated into the queryTerm
     * box when we run the query.
     */
    private LinkedList<String> terms;
    /**
     * the search field that we restrict the search to
     */
    private String searchField;
    /**
     * the max items we want to see returned.
     * "&retmax=" in the esearch url.
     */
    private int retmax;
    /**
     * the base url for the eutils esearch call.
     * note: we pass the query term, the search field,
     * the retmax and the database at the end of this.
     */
    private static final String baseURL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?";
    /**
     * the last query result. Will be cleared and replaced whenever
     * someone else runs a query.
     */
    private Document lastResult;
    /**
     * keeps the last parsed ids in it that we need
     */
    private LinkedList<String> resultIDs;
    /**
     * our marker to the document builder we need to parse xml.
     */
    private DocumentBuilder db;
    /**
     * Both expressions are compiled on first use and then reused.
     */
    private XPathExpression idExtractor;
    private XPathExpression countExtractor;
    private static final String ID_XPATH = "/eSearchResult/IdList/Id/text()";
    private static final String COUNT_XPATH = "/eSearchResult/Count/text()";
    /**
     * This is set once a count has been parsed. getNumberOfSearchHits then returns the stored
     * idCount without a new request. Changing the terms, database or field clears it, so the
     * stored count always belongs to the current query.
     */
    private boolean idCountDone = false;
    /**
     * the last id count retrieved for the query
     */
    private int idCount;

    /**
     * Main constructor requires database to query and term to search for
     * @param database
     * @param queryTerm
     */
    public ESearch(String database, String queryTerm) {
        // The term becomes the first entry of terms and is joined into the URL only when a query
        // runs.
        this.database = database;
        addQueryTerm(queryTerm);
    }

    /**
     * Nullary constructor is available as well
     */
    public ESearch() {
    }

    /**
     * Lets you set the datatabase after creation
     * @param database
     */
    public void setDatabase(String database) {
        this.database = database;
        idCountDone = false;
    }

    /**
     * Allows you to set the field you want to search in
     * may be a field like Author or so...
     * @param searchField
     */
    public void setSearchField(String searchField) {
        this.searchField = searchField;
        idCountDone = false;
    }

    /**
     * Accessor method to get current database
     * @return
     */
    public String getDatabase() {
        return database;
    }

    /**
     * Accessor method to get the full query term, as joined for the last query
     * @return
     */
    public String getQueryTerm() {
        return queryTerm;
    }

    /**
     * Accessor method to get the set search field (can be null)
     * @return
     */
    public String getSearchField() {
        return searchField;
    }

    /**
     * Main workhorse that executes the query against the specified database
     */
    public LinkedList<String> runQuery() {
        retmax = 0; //just make sure we don't give a max retmax
        LinkedList<String> results = new LinkedList<String>();
        // This is a separate count-only request (retmax 0) that also refreshes the stored idCount.
        // Its result becomes retmax for the second request, so every match is returned, e.g. a
        // count of 2500 sends "&retmax=2500".
        int count = getIDCount();
        retmax = count;
        String url = constructURL();
        lastResult = getDomFromURL(url);
        extractIDs();
        // The ids are copied because resultIDs is cleared and refilled by the next query. The
        // returned list stays stable; getResultIDs does not.
        results.addAll(resultIDs);
        return results;
    }

    /**
     * Allows you to run a query, but limits the retmax on it to a certain number
     * of ids
     * @param numberOfIdsToRetrieve
     */
    public LinkedList<String> runQuery(int numberOfIdsToRetrieve) {
        // No count request is made here, so the stored idCount is not updated.
        retmax = numberOfIdsToRetrieve;
        LinkedList<String> results = new LinkedList<String>();
        String url = constructURL();
        lastResult = getDomFromURL(url);
        extractIDs();
        results.addAll(resultIDs);
        return results;
    }

    /**
     * Accessor method to get the result document from the search
     * @return
     */
    public Document getLastResult() {
        return lastResult;
    }

    /**
     * accessor method for all terms used in current query
     * @return
     */
    public LinkedList<String> getTerms() {
        return terms;
    }

    public LinkedList<String> getResultIDs() {
        return resultIDs;
    }

    /**
     * This allows you to tack on an additional query term
     * to the current set of queries. This one will be separated
     * by a + sign.
     * @param queryTerm
     */
    public void addQueryTerm(String queryTerm) {
        // Terms are joined with '+' when the URL is built, e.g. "phylogen*" and "tree" give
        // "phylogen*+tree".
        if (terms == null) {
            terms = new LinkedList<String>();
        }
        terms.add(queryTerm);
        idCountDone = false;
    }

    /**
     * If you want to reset the terms to use to query, you can do so
     * with this method.
     */
    public void resetQueryTerm() {
        // The list is cleared in place, so a list obtained from getTerms is emptied too. A query
        // with no terms sends "&term=".
        if (terms == null) {
            terms = new LinkedList<String>();
        }
        terms.clear();
        idCountDone = false;
    }

    /**
     * The main process to do a query against the database returns
     * only the number of matches that remains.
     * @return
     */
    public int getNumberOfSearchHits() {
        // Only the first call for a query costs a request. Later calls reuse the count until the
        // terms, database or field change.
        if (idCountDone){
            return idCount;
        } else {
            return getIDCount();
        }
    }

    /**
     * Convenience method to retrieve only the id count for the current query. This is done by
     * setting the retmax to 0 for the query.
     * @return the id count for the current query
     */
    private int getIDCount() {
        // This returns 0 when the request fails or the answer holds no Count. A non-numeric
        // count makes parseInt throw, which is not caught here. idCount and idCountDone change
        // only after a successful parse.
        int r = 0;
        String url = constructURLWithRetMax(0);
        Document dom = getDomFromURL(url);
        if (countExtractor == null){
                try {
                    countExtractor = XPathFactory.newInstance().newXPath().compile(COUNT_XPATH);
                } catch (XPathExpressionException ex) {
                    Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
                }
        }

        try {
            Node n = (Node)countExtractor.evaluate(dom, XPathConstants.NODE);
            if (n != null) {
                String v =  n.getNodeValue();
                r = Integer.parseInt(v);
                idCount = r;
                idCountDone = true;
            }
        } catch (XPathExpressionException ex) {
            Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
        }
        return r;
    }

    /**
     * This is the actual workhorse when it comes to extracting the ids from the
     * DOM returned by the query. It will extract and set the returnned ids from
     * the DOM according to the current query.
     */
    private void extractIDs() {
        // The existing list is reused, so a list previously returned by getResultIDs changes with
        // each query.
        if (resultIDs == null) {
            resultIDs = new LinkedList<String>();
        } else {
            resultIDs.clear();
        }

        if (idExtractor == null){
            try {
                idExtractor = XPathFactory.newInstance().newXPath().compile(ID_XPATH);
            } catch (XPathExpressionException ex) {
                Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        try {
            // This reads lastResult, so the caller must store the new document before calling.
            NodeList nl = (NodeList)idExtractor.evaluate(lastResult, XPathConstants.NODESET);
            if (nl != null){
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    String t = n.getNodeValue();
                    resultIDs.add(t);
                }
            }
        } catch (XPathExpressionException ex) {
            Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * terms must be non-null, meaning addQueryTerm or resetQueryTerm has run before any URL is
     * built. The joined term is kept in queryTerm and returned URL-encoded, with the '+' between
     * the terms kept as it is.
     */
    private String constructQueryTerm() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String string : terms) {
            if (first) {
                sb.append(string);
                first = false;
            } else {
                sb.append("+" + string);
            }
        }
        queryTerm = sb.toString();
        try {
            return URLEncoder.encode(queryTerm, "UTF-8").replace("%2B", "+");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
            return queryTerm;
        }
    }

    /**
     * This reads the retmax field, so callers set it first. The field parameter is added only when
     * searchField is non-null.
     */
    private String constructURL() {
        StringBuilder sb = new StringBuilder();
        sb.append(baseURL);
        sb.append("db=" + database);
        sb.append("&term=" + constructQueryTerm());
        sb.append("&retmax=" + retmax);
        if (searchField != null) {
            sb.append("&field=" + searchField);
        }
        return sb.toString();
    }

    /**
     * Builds the esearch url with the given retmax instead of the current one.
     * @param numberToRetrieve
     * @return
     */
    private String constructURLWithRetMax(int numberToRetrieve) {
        // This mirrors constructURL except for retmax, which leaves the retmax field untouched.
        // Keep both in step when adding parameters.
        StringBuilder sb = new StringBuilder();
        sb.append(baseURL);
        sb.append("db=" + database);
        sb.append("&term=" + constructQueryTerm());
        sb.append("&retmax=" + numberToRetrieve);
        if (searchField != null) {
            sb.append("&field=" + searchField);
        }
        return sb.toString();
    }

    /**
     * This method returns the correct dom tree from a given url by calling either
     * and http or a file url. The parse is used, as this takes care of the url part.
     * @param url
     * @return
     */
    private Document getDomFromURL(String url) {

        // DocumentBuilder.parse(String) treats the argument as a URI, so http and file URLs both
        // work. The result is null on any failure.
        Document t = null;
        if (db == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // never resolve external entities from the fetched xml
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                db = factory.newDocumentBuilder();
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            t = db.parse(url);
        } catch (SAXException ex) {
            Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
        }

        return t;
    }

    public static void main(String[] args) {

        ESearch e = new ESearch();
        e.setDatabase("pubmed");
        e.addQueryTerm("phylogen*");

        try {
            // runQuery(int) does not fill the count cache, so the hit count below costs a second
            // request.
            LinkedList<String> ids = e.runQuery(10);
            if (ids != null) {
                for (String string : ids) {
                    System.out.println(string);
                }
            }
            System.out.println("Number of results for query");
            System.out.println(e.getNumberOfSearchHits());
        } catch (Exception ex) {
            Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
