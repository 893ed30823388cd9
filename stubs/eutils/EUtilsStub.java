/*
 * Stand-in for NCBI's E-utilities server (esearch, efetch and elink on the pubmed database) in
 * this project's runs and tests. It answers from a file of PubMed records in PubMed's XML layout.
 * Requests for http://eutils.ncbi.nlm.nih.gov/ reach it through the JVM's proxy settings
 * (http.proxyHost, http.proxyPort).
 *
 * java stubs/eutils/EUtilsStub.java [port] [data file]
 */
package eutils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EUtilsStub {

    private static final String DATA_FILE = "stubs/eutils/pubmed.xml";

    /**
     * The PubMed field tags that esearch knows, each with the path of its text in a PubmedArticle.
     */
    private static final String[][] FIELDS = {
        {"[ALL]", "MedlineCitation//*[not(*)]"},
        {"[TI]", "MedlineCitation/Article/ArticleTitle"},
        {"[AU]", "MedlineCitation/Article/AuthorList/Author/*"},
        {"[TIAB]", "MedlineCitation/Article/ArticleTitle | MedlineCitation/Article/Abstract/AbstractText"},
        {"[TA]", "MedlineCitation/Article/Journal/Title"},
        {"[DP]", "MedlineCitation/Article/Journal/JournalIssue/PubDate/*"},
        {"[VI]", "MedlineCitation/Article/Journal/JournalIssue/Volume"},
        {"[IP]", "MedlineCitation/Article/Journal/JournalIssue/Issue"}
    };

    /**
     * One record of the data file: its XML, its DOI (null without one) and the words of each field.
     */
    private static class Article {
        String xml;
        String doi;
        Map<String, LinkedList<String>> words = new HashMap<String, LinkedList<String>>();
    }

    /**
     * the records by PMID, in file order
     */
    private LinkedHashMap<String, Article> articles = new LinkedHashMap<String, Article>();

    public EUtilsStub(String dataFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(new File(dataFile));
        XPath xpath = XPathFactory.newInstance().newXPath();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        NodeList records = (NodeList) xpath.evaluate("/PubmedArticleSet/PubmedArticle", doc, XPathConstants.NODESET);
        for (int i = 0; i < records.getLength(); i++) {
            Node record = records.item(i);
            Article a = new Article();
            StringWriter sw = new StringWriter();
            transformer.transform(new DOMSource(record), new StreamResult(sw));
            a.xml = sw.toString();
            Node doi = (Node) xpath.evaluate("PubmedData/ArticleIdList/ArticleId[@IdType='doi']", record, XPathConstants.NODE);
            if (doi != null) {
                a.doi = doi.getTextContent().trim();
            }
            for (String[] field : FIELDS) {
                LinkedList<String> words = new LinkedList<String>();
                NodeList texts = (NodeList) xpath.evaluate(field[1], record, XPathConstants.NODESET);
                for (int j = 0; j < texts.getLength(); j++) {
                    for (String w : texts.item(j).getTextContent().toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                        if (w.length() > 0) {
                            words.add(w);
                        }
                    }
                }
                a.words.put(field[0], words);
            }
            articles.put(xpath.evaluate("MedlineCitation/PMID", record).trim(), a);
        }
    }

    /**
     * Starts the stand-in on the given port (0 takes a free one) of localhost.
     */
    public static HttpServer start(int port, String dataFile) throws Exception {
        final EUtilsStub stub = new EUtilsStub(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> stub.handle(exchange));
        server.start();
        return server;
    }

    /**
     * Starts the stand-in with the sample records on a free port and sends this JVM's http
     * requests to it, as the tests need.
     */
    public static HttpServer startAsProxy() throws Exception {
        HttpServer server = start(0, DATA_FILE);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseQuery(query);
        String answer;
        // Only the pubmed database is served, and the host is not checked; other databases that
        // E-utilities offers get the ERROR answer here.
        if (path.endsWith("/esearch.fcgi") && "pubmed".equals(params.get("db"))) {
            answer = esearch(params);
        } else if (path.endsWith("/efetch.fcgi") && "pubmed".equals(params.get("db"))) {
            answer = efetch(params);
        } else if (path.endsWith("/elink.fcgi") && "pubmed".equals(params.get("dbfrom"))
                && "prlinks".equals(params.get("cmd"))) {
            answer = elink(params);
        } else {
            answer = "<ERROR>The E-utilities stand-in does not serve " + escape(path + "?" + query)
                    + "; it serves esearch and efetch with db=pubmed and elink with dbfrom=pubmed"
                    + " and cmd=prlinks</ERROR>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        // Every answer, errors included, has status 200, whereas the real service can answer some
        // failures, such as too many requests, with an HTTP error status.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String esearch(Map<String, String> params) {
        String defaultTag = tag(params.get("field"));
        // Every word must match, as an implied AND; unlike PubMed, OR and NOT are not operators
        // here but words to find, and no phrase search or automatic term mapping is done.
        String[] words = nullToEmpty(params.get("term")).split("[+ ]+");
        LinkedList<String> matches = new LinkedList<String>();
        for (Map.Entry<String, Article> e : articles.entrySet()) {
            boolean all = true;
            for (String word : words) {
                // like the records' text, a word without letters or digits (e.g. "&") holds no word
                if (word.matches(".*[\\p{L}\\p{N}].*") && !matches(e.getValue(), word, defaultTag)) {
                    all = false;
                }
            }
            if (all) {
                matches.add(e.getKey());
            }
        }
        // The retstart parameter is ignored and RetStart is always 0, whereas E-utilities esearch
        // skips the first retstart ids; the default of 20 ids is the same as the real service.
        int retmax = Math.min(intParam(params, "retmax", 20), matches.size());
        StringBuilder sb = new StringBuilder("<eSearchResult><Count>" + matches.size() + "</Count><RetMax>"
                + retmax + "</RetMax><RetStart>0</RetStart><IdList>");
        for (String id : matches.subList(0, retmax)) {
            sb.append("<Id>" + id + "</Id>");
        }
        return sb.append("</IdList></eSearchResult>").toString();
    }

    /**
     * A word matches when the field of its tag (else the default tag, else all fields) holds it
     * as a whole word; a trailing * matches by prefix.
     */
    private boolean matches(Article a, String word, String defaultTag) {
        String t = defaultTag;
        int bracket = word.indexOf('[');
        if (bracket >= 0) {
            t = tag(word.substring(bracket));
            word = word.substring(0, bracket);
        }
        word = word.toLowerCase();
        boolean prefix = word.endsWith("*");
        if (prefix) {
            word = word.substring(0, word.length() - 1);
        }
        for (String w : a.words.get(t == null ? "[ALL]" : t)) {
            if (prefix ? w.startsWith(word) : w.equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The known tag for a field name with or without brackets, in any case; else null.
     */
    private static String tag(String field) {
        if (field == null) {
            return null;
        }
        String t = "[" + field.replace("[", "").replace("]", "").trim().toUpperCase() + "]";
        for (String[] f : FIELDS) {
            if (f[0].equals(t)) {
                return t;
            }
        }
        return null;
    }

    private String efetch(Map<String, String> params) {
        // Only retmax is honoured; rettype and retmode are ignored, so the answer is always full
        // PubMed XML, unlike E-utilities efetch, which can also return formats such as abstract or
        // MEDLINE text.
        int retmax = intParam(params, "retmax", Integer.MAX_VALUE);
        StringBuilder sb = new StringBuilder("<PubmedArticleSet>");
        int n = 0;
        for (String id : nullToEmpty(params.get("id")).split(",")) {
            Article a = articles.get(id.trim());
            if (a != null && n < retmax) {
                sb.append(a.xml);
                n++;
            }
        }
        return sb.append("</PubmedArticleSet>").toString();
    }

    private String elink(Map<String, String> params) {
        StringBuilder sb = new StringBuilder("<eLinkResult><LinkSet><DbFrom>pubmed</DbFrom><IdUrlList>");
        for (String ids : nullToEmpty(params.get("id")).split(",")) {
            String id = ids.trim();
            if (id.length() == 0) {
                continue;
            }
            Article a = articles.get(id);
            sb.append("<IdUrlSet><Id>" + escape(id) + "</Id>");
            if (a != null && a.doi != null) {
                // The link is built from the record's DOI, whereas prlinks in E-utilities gives
                // the provider's LinkOut URL, which need not be a doi.org address.
                sb.append("<ObjUrl><Url>https://doi.org/" + escape(a.doi) + "</Url></ObjUrl>");
            }
            sb.append("</IdUrlSet>");
        }
        return sb.append("</IdUrlList></LinkSet></eLinkResult>").toString();
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : nullToEmpty(query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name, int otherwise) {
        String v = params.get(name);
        return v == null || v.length() == 0 ? otherwise : Integer.parseInt(v);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : DATA_FILE;
        HttpServer server = start(port, dataFile);
        System.out.println("E-utilities stand-in on port " + server.getAddress().getPort() + ", records from " + dataFile);
    }
}
