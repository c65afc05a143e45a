/*
 * Pairs a question title with its answer text, both fixed at construction with no setters.
 */
package com.renneren.entity;

public class FAQItem {

	private String title;
	private String description;

	public FAQItem(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
