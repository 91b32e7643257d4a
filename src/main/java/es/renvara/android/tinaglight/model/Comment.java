/*
 * Holds the fields of one comment as plain strings, stored and returned exactly as set with no
 * parsing or checks. Host and Service each keep an optional list of these.
 */
package es.renvara.android.tinaglight.model;

public class Comment {

	private String author;

	/**
	 * entryTime and expires are kept as text, so no date comparison or ordering happens here.
	 */
	private String entryTime;
	private String type;

	private String comment;

	private String expires;
	private String persistent;
	private String commentID;

	public String getAuthor() {
		return author;
	}

	public String getComment() {
		return comment;
	}

	public String getCommentID() {
		return commentID;
	}

	public String getEntryTime() {
		return entryTime;
	}

	public String getExpires() {
		return expires;
	}

	public String getPersistent() {
		return persistent;
	}

	public String getType() {
		return type;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public void setEntryTime(String entryTime) {
		this.entryTime = entryTime;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public void setPersistent(String persistent) {
		this.persistent = persistent;
	}

	public void setType(String type) {
		this.type = type;
	}

}
