/*
 * Builds an NCBI elink request from settable parameters and an id list, fetches it and parses the
 * answer into a DOM Document. Callers set dbfrom, db, cmd and linkname, add ids with addID, then
 * call runQuery. runQuery joins the ids, builds the URL and parses it with a DocumentBuilder that
 * is created on first use and reused afterwards. The parsed answer is kept as lastResult and is
 * null when parsing or I/O fails.
 */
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

public class ELink {

    private static final String baseURL = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/elink.fcgi?";
    /**
     * Unset parameters stay empty but still go into the URL, for example "&cmd=".
     */
    private String dbfrom = "";
    private String db = "";
    private String cmd = "";
    private String linkName = "";
    /**
     * Null until addID or a URL build creates it; getIds hands out this same list, so caller
     * changes reach the next query.
     */
    private LinkedList<String> ids;
    private Document lastResult;
    /**
     * the document builder we use to parse the results into a Document
     */
    private DocumentBuilder parser;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public LinkedList<String> getIds() {
        return ids;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public void setDbfrom(String dbfrom) {
        this.dbfrom = dbfrom;
    }

    public void addID(String id) {
        if (ids == null) {
            ids = new LinkedList<String>();
        }
        ids.add(id);
    }

    public Document runQuery() {
        // Overwritten on every call, with null after a failed fetch.
        lastResult = getDomFromUrl(constructURL());
        return lastResult;
    }

    private Document getDomFromUrl(String url) {
        Document dom = null;
        if (parser == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // never resolve external entities from the fetched xml
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser = factory.newDocumentBuilder();
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(ELink.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        try {
            // The string is taken as a URI, so an http URL is read over the network here.
            dom = parser.parse(url);
        } catch (SAXException ex) {
            Logger.getLogger(ELink.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ELink.class.getName()).log(Level.SEVERE, null, ex);
        }

        return dom;
    }

    /**
     * Values are appended in a fixed order and without URL encoding.
     */
    private String constructURL() {
        StringBuilder sb = new StringBuilder();
        sb.append(baseURL);
        sb.append("dbfrom=" + dbfrom);
        sb.append("&db=" + db);
        sb.append("&cmd=" + cmd);
        sb.append("&linkname=" + linkName);
        sb.append("&id=" + getIDString());
        return sb.toString();
    }

    private String getIDString() {
        // An empty list gives an empty string, so the URL ends in "&id=".
        if (ids == null) {
            ids = new LinkedList<String>();
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // For ids a, b, c the loop builds "a,b,c".
        for (String string : ids) {
            if (first) {
                sb.append(string);
                first = false;
            } else {
                sb.append("," + string);
            }
        }

        return sb.toString();
    }
}
