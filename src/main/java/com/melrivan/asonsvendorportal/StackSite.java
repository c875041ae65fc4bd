/*
 * Holds one work order's details as plain string fields, each set and read through its own
 * accessor, with no checks or conversion. Dates, address parts and distance are all kept as text,
 * so their format is whatever the caller stores. Every field is null until its setter runs. Two
 * fields, zip and distance, have only setters here.
 */
package com.melrivan.asonsvendorportal;

public class StackSite {
	/**
	 * Fields are strings whatever they hold, including startDate, endDate, picsDate and distance.
	 * Callers parse them if they need numbers or dates.
	 */
	private String woID;
	private String work;
	private String client;
	private String due;
	private String lock;
	private String key;
	private String startDate;
	private String comp;
	private String endDate;
	private String picsDate;
	private String comments;
	private String street;
	private String city;
	private String state;
	private String zip;
	private String enRoute;
	private String arrived;
	private String departed;
	private String distance;

	/**
	 * Some accessor names keep a lowercase letter after get or set (getwoID, getstartDate,
	 * getendDate and their setters). Callers must use these exact spellings.
	 */
	public String getwoID() {
		return woID;
	}

	public void setwoID(String woID) {
		this.woID = woID;
	}

	public String getWork() {
		return work;
	}

	public void setWork(String work) {
		this.work = work;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getDue() {
		return due;
	}

	public void setDue(String due) {
		this.due = due;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getstartDate() {
		return startDate;
	}

	public void setstartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getComp() {
		return comp;
	}

	public void setComp(String comp) {
		this.comp = comp;
	}

	public String getendDate() {
		return endDate;
	}

	public void setendDate(String endDate) {
		this.endDate = endDate;
	}

	public String getPicsDate() {
		return picsDate;
	}

	public void setPicsDate(String picsDate) {
		this.picsDate = picsDate;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getEnRoute() {
		return enRoute;
	}

	public void setEnRoute(String enRoute) {
		this.enRoute = enRoute;
	}

	public String getArrived() {
		return arrived;
	}

	public void setArrived(String arrived) {
		this.arrived = arrived;
	}

	public String getDeparted() {
		return departed;
	}

	public void setDeparted(String departed) {
		this.departed = departed;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
}
