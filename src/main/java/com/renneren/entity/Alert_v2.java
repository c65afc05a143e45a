package com.renneren.entity;

/**
 * An alert sent by the server; bodyImage_1 is an image URL and textSpeech is read aloud. Either may be empty.
 */
public class Alert_v2 extends Entity {

	private String headerText;
	private String bodyText;
	private String footerText;
	private String bodyImage_1;
	private String textSpeech;

	public Alert_v2() {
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
