package jbot.ncbi.beans;

/**
 * One author of a PubMed article.
 */
public class PubMedAuthor {
	private String lastName = "";
	private String firstName = "";
	private String initials = "";
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public void setInitials(String initials) {
		this.initials = initials;
	}
	
	/**
	 * PubMed's citation form, last name then initials, e.g. "Marlowe AJ".
	 */
	@Override
	public String toString() {
		return lastName + " " + initials;
	}
}
