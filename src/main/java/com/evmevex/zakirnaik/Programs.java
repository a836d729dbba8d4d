/*
 * Holds one category's title, type and description, each starting empty, and its list of talks.
 */
package com.evmevex.zakirnaik;

import java.util.ArrayList;

/** A category of the catalogue: its title, type, description and talks. */
public class Programs {

	private String title = "";
	private String type = "";
	private String description = "";
	private ArrayList<Program> programList = new ArrayList<Program>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the live list, not a copy, so a caller that adds to it changes this category.
	 */
	public ArrayList<Program> getProgramList() {
		return programList;
	}

	/**
	 * Stores the list by reference; passing null makes getProgramList return null.
	 */
	public void setProgramList(ArrayList<Program> programList) {
		this.programList = programList;
	}
}
