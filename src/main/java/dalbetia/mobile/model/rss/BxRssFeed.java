/*
 * Holds an RSS feed as an ordered list of items, since the feed is itself a Vector that is filled
 * and read through the list methods. It also keeps feed-level title, link, description,
 * time-to-live and the moment the object was built. Equality and hashing use only the item list
 * and the link.
 */
package dalbetia.mobile.model.rss;

import dalbetia.mobile.model.BxPersistAware;

import java.util.Vector;

/**
 * Stores a list of RSS items.
 */
public class BxRssFeed extends Vector<BxRssItem> implements BxPersistAware {
    private static final long serialVersionUID = 7252348013667989280L;
    private String title;
    private String link;
    private String description;
    private int ttl;
    /**
     * Read once from the system clock in the constructor and never changed afterwards.
     */
    private final long createdTime;

    public BxRssFeed(){
	this(null,null,null);
    }

    public BxRssFeed(String title, String link, String description) {
	this.title = title;
	this.link = link;
	this.description = description;
	createdTime = System.currentTimeMillis();
    }

    public void AddRssItem(BxRssItem rssItem) {
	addElement(rssItem);
    }

    public String GetTitle(){
	return title;
    }

    /**
     * Returns the <b>link</b> to the HTML representation of the feed.
     */
    public String GetLink(){
	return link;
    }

    public String GetDescription(){
	return description;
    }

    public void SetTitle(String title){
	this.title = title;
    }

    public void SetLink(String link){
	this.link = link;
    }

    public void SetDescription(String description){
	this.description = description;
    }

    public int GetTTL() {
        return ttl;
    }

    public void SetTTL(int ttl) {
        this.ttl = ttl;
    }
    
    public boolean HasTTL(){
	// ttl starts at 0, so a feed whose TTL was never set, or was set to zero or a negative value,
	// reports no TTL.
	return ttl > 0;
    }
    
    public long GetCreatedTime()
    {
	return createdTime;
    }

    @SuppressWarnings("boxing")
    @Override
    public int hashCode()
    {
	final int prime = 31;
	// Vector's hash depends on every element in order; title, description, ttl and createdTime
	// take no part, which matches equals.
	int result = super.hashCode();
	result = prime * result + ((link == null) ? 0 : link.hashCode());
	return result;
    }

    @SuppressWarnings("boxing")
    @Override
    public boolean equals(Object obj)
    {
	if (this == obj)
	    return true;
	// Vector's equals already returns false for null or any non-List, so obj is non-null when
	// getClass is called below.
	if(!super.equals(obj))
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	BxRssFeed other = (BxRssFeed) obj;
	if (link == null) {
	    if (other.link != null)
		return false;
	}
	else if (!link.equals(other.link))
	    return false;
	return true;
    }    
    
}
