package jbot.ncbi.eutils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class implements the EFetch utility, from the NCBI eutils
 *
 */
public class EFetch {

    /**
     * the base url of the e-utils interface. All queries start with this, and
     * we just append the params we need onto this.
     */
    private static final String BASE_URL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?";
    /**
     * The id list of the items we are interested in retrieving.
     * "id=" + ids in the EFetch url
     */
    private String ids;
    /**
     * what database we should be referencing
     * "db=" + db in the EFetch url
     */
    private String db;
    /**
     * This is the output format that we want. We currently only support xml
     * "retmode=" + retmode in the EFetch URL
     */
    private String retmode = "xml";
    /**
     * The maximum number of ids we were expecting
     * "retmax=" + retmax in the EFetch URL
     */
    private int retmax = 10;
    /**
     * the document builder we use to parse the results into a Document
     */
    private DocumentBuilder docBuilder;
    /**
     * the result of the last efetch request
     */
    private Document lastRequest;
    /**
     * the url of the last constructed EFetch
     */
    private String lastURL;

    /**
     * The fetch asks for exactly as many records as ids are given, so retmax is taken from the
     * list size. The list must not be null. An empty list gives retmax 0 and an empty id
     * parameter. The ids are joined once here, so later changes to the list are not seen.
     */
    public EFetch(String db, LinkedList<String> ids) {
        this.db = db;
        retmax = ids.size();
        this.ids = constructIDString(ids);
    }

    public Document getLastRequest() {
        return lastRequest;
    }

    public String getLastURL() {
        return lastURL;
    }

    /**
     * This is the data extractor... The e-fetch result lets you chose your return
     * format, but we only support XML. Thus, we do a typical parse against xml
     * to retrieve the content.
     * Sadly, it's a pain to work with the resulting DOM object. It may take some
     * work fiddling with it to access what you want.
     */
    public Document getEFetchResult() {
        // This stays null when fetching or parsing fails. The null is then stored as lastRequest
        // and returned, so callers must check for it.
        Document t = null;
        // The builder is created on the first call and reused by every later fetch from this
        // instance.
        if (docBuilder == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // never resolve external entities from the fetched xml
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            String url = constructURL();
            // lastURL is recorded before parsing, so it holds the attempted URL even when the
            // fetch fails.
            lastURL = url;
            t = docBuilder.parse(url);
        } catch (SAXException ex) {
            Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ESearch.class.getName()).log(Level.SEVERE, null, ex);
        }
        lastRequest = t;
        return t;
    }

    /**
     * This joins the ids with commas, e.g. ["1","2","3"] gives "1,2,3". An empty list gives "".
     */
    private String constructIDString(LinkedList<String> ids) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String string : ids) {
            if (first){
                sb.append(string);
                first = false;
            } else {
                sb.append("," + string);
            }
        }

        return sb.toString();
    }

    /**
     * Values are appended as they are, without URL encoding, so they must already be valid inside
     * a query string.
     */
    private String constructURL() {
        StringBuilder sb = new StringBuilder();
        sb.append(BASE_URL);
        sb.append("db=" + db);
        sb.append("&retmode=" + retmode);
        sb.append("&retmax=" + retmax);
        sb.append("&id=" + ids);
        return sb.toString();
    }
}
