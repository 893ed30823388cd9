/*
 * Gives a PubMed-specific front end to ESearch, with the database fixed to pubmed at construction.
 * Query terms and the search field accumulate in the wrapped ESearch. The count and the two search
 * methods then run against whatever has been added so far, and each search method returns a new
 * LinkedList holding the result ids.
 */
package jbot.ncbi.pubmed;

import java.util.LinkedList;

import jbot.ncbi.eutils.ESearch;

public class PubMedSearcher {
	private ESearch eSearch;
	
	public PubMedSearcher() {
		eSearch = new ESearch();
		eSearch.setDatabase("pubmed");
	}
	
	public int numberOfSearchHits() {
		// With no terms added the hit count is reported as 0 without asking ESearch for a count.
		if(eSearch.getTerms() != null && eSearch.getTerms().size() > 0) {
			return eSearch.getNumberOfSearchHits();
		}
		else {
			return 0;
		}		
	}
	
	public void addQueryTerm(String queryTerm) {
		eSearch.addQueryTerm(queryTerm);
	}
	
	public void addQueryTerm(QueryTerm queryTerm) {
		// A QueryTerm is passed on in its PubMed string form, so both overloads feed the same term
		// list.
		eSearch.addQueryTerm(queryTerm.toPubMedString());
	}
	
	public void setSearchField(String field) {
		eSearch.setSearchField(field);
	}
	
	public LinkedList<String> doSearch() {
		LinkedList<String> t = new LinkedList<String>();
		t.addAll(eSearch.runQuery());
		return t;
	}
	
	/**
	 * The limit n is passed straight to ESearch, which decides how many ids come back.
	 */
	public LinkedList<String> doSearchForFirstN(int n) {
		LinkedList<String> t = new LinkedList<String>();
		t.addAll(eSearch.runQuery(n));
		return t;
	}
	
	public static void main(String[] args) {
		PubMedSearcher search = new PubMedSearcher();
		search.addQueryTerm("alex");
		search.addQueryTerm("marlowe");
		int c = search.numberOfSearchHits();
		System.out.println("Search results size: " + c);	
		LinkedList<String> allids = search.doSearch();
		System.out.println("results list size: " + allids.size());
		for (String string : allids) {
			System.out.println("id: " + string);
		}
		LinkedList<String> ids100 = search.doSearchForFirstN(100);
		System.out.println("results list size: " + ids100.size());
		for (String string : ids100) {
			System.out.println("id: " + string);
		}
	
	}	
}
