package com.renneren.entity;

/**
 * Texts of an alert; bodyImage_1 is an image URL and textSpeech is read aloud. Either may be empty.
 */
public class Alert extends Entity {

	private String headerText;
	private String bodyText;
	private String footerText;
	private String bodyImage_1;
	private String textSpeech;

	public Alert() {
	}

	public String getHeaderText() {
		return headerText;
	}

	public String getBodyText() {
		return bodyText;
	}

	public String getFooterText() {
		return footerText;
	}

	public String getBodyImage_1() {
		return bodyImage_1;
	}

	public String getTextSpeech() {
		return textSpeech;
	}
}
