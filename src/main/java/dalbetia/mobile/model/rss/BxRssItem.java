/*
 * Models a parsed RSS item and its images as persistable value objects. Equality and hashing in
 * the item and in both media classes go through a private Fields array, so equals and hashCode
 * stay consistent as long as every field that matters is listed there. The item compares its
 * thumbnail with the thumbnail's own equals. The clickable subclass widens Fields to cover its
 * three extra urls.
 */
package dalbetia.mobile.model.rss;

import dalbetia.mobile.model.BxPersistAware;

import java.util.Arrays;

/**
 * One item of an RSS feed. Items are compared by value, thumbnail included.
 */
public class BxRssItem implements BxPersistAware {

	private static final long serialVersionUID = -2718653096342115574L;

	private String title;
	private String description;
	private String link;
	private String style;
	private String pubDate;
	/**
	 * "lat,long" for items shown on a map.
	 */
	private String guid;
	private BxRssMediaItem thumbnail;

	public String GetTitle() {
		return title;
	}

	public void SetTitle(String title) {
		this.title = title;
	}

	public String GetDescription() {
		return description;
	}

	public void SetDescription(String description) {
		this.description = description;
	}

	public String GetLink() {
		return link;
	}

	public void SetLink(String link) {
		this.link = link;
	}

	public String GetStyle() {
		return style;
	}

	public void SetStyle(String style) {
		this.style = style;
	}

	public String GetPubDate() {
		return pubDate;
	}

	public void SetPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String GetGuid() {
		return guid;
	}

	public void SetGuid(String guid) {
		this.guid = guid;
	}

	public BxRssMediaItem GetThumbnail() {
		return thumbnail;
	}

	public void SetThumbnail(BxRssMediaItem thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The exact class must match, so an instance of a subclass never equals a plain item, even
		// with the same fields.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		return Arrays.equals(Fields(), ((BxRssItem) o).Fields());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(Fields());
	}

	private Object[] Fields() {
		// A field added to the class but left out here is ignored by both equals and hashCode.
		return new Object[] { title, description, link, style, pubDate, guid, thumbnail };
	}

	/**
	 * An image of an item (media:thumbnail or enclosure).
	 */
	public static class BxRssMediaItem implements BxPersistAware {

		private static final long serialVersionUID = 1815374950371260348L;

		private String url;

		public String GetUrl() {
			return url;
		}

		public void SetUrl(String url) {
			this.url = url;
		}

		protected Object[] Fields() {
			return new Object[] { url };
		}

		@Override
		public boolean equals(Object o) {
			// getClass rather than instanceof keeps the two media classes apart: a plain item and
			// a clickable one, both with url "a.png", are unequal.
			return o != null && o.getClass() == getClass() && Arrays.equals(Fields(), ((BxRssMediaItem) o).Fields());
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(Fields());
		}
	}

	/**
	 * A thumbnail with a highlighted image (media:highlight) and the item's content (media:content).
	 */
	public static class BxRssClickableMediaItem extends BxRssMediaItem {

		private static final long serialVersionUID = -6417820366912371492L;

		private String selectedUrl;
		private String clickedUrl;
		private String contentUrl;

		public String GetSelectedUrl() {
			return selectedUrl;
		}

		public void SetSelectedUrl(String selectedUrl) {
			this.selectedUrl = selectedUrl;
		}

		public void SetClickedUrl(String clickedUrl) {
			this.clickedUrl = clickedUrl;
		}

		public String GetContentUrl() {
			return contentUrl;
		}

		public void SetContentUrl(String contentUrl) {
			this.contentUrl = contentUrl;
		}

		@Override
		protected Object[] Fields() {
			// Replaces the base list, so the inherited equals and hashCode compare all four urls,
			// clickedUrl included although it has no getter.
			return new Object[] { GetUrl(), selectedUrl, clickedUrl, contentUrl };
		}
	}
}
