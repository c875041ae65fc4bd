/*
 * Holds a property's street, site, city, state and zip as plain strings, each behind its own
 * getter and setter with no checks.
 */
package com.melrivan.asonsvendorportal;

public class StackProperty {
	/**
	 * Every field stays null until its setter is called.
	 */
	private String street;
	private String site;
	private String state;
	private String city;
	private String zip;

	public String getPropStreet() {
		return street;
	}

	public void setPropStreet(String street) {
		this.street = street;
	}

	public String getPropSite() {
		return site;
	}

	public void setPropSite(String site) {
		this.site = site;
	}

	public String getPropCity() {
		return city;
	}

	public void setPropCity(String city) {
		this.city = city;
	}

	public String getPropState() {
		return state;
	}

	public void setPropState(String state) {
		this.state = state;
	}

	public String getPropZip() {
		return zip;
	}

	public void setPropZip(String zip) {
		this.zip = zip;
	}


}
