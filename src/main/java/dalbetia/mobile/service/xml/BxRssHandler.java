/*
 * Builds a BxRssFeed from RSS XML through SAX callbacks. Title, description, link and ttl elements
 * outside items set the feed's fields. Each item element fills a new BxRssItem and thumbnail, and
 * the item is added to the feed when it closes. tagText collects characters since the last end tag
 * and is cleared at every end tag. rssStarted and itemsStarted decide whether an end tag applies
 * to the feed or to the current item, and GetRssFeed returns the result after the parse.
 */
package dalbetia.mobile.service.xml;

import android.text.TextUtils;

import dalbetia.mobile.model.rss.BxRssFeed;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.util.BxLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler for RSS parsing
 * 
 */
public class BxRssHandler extends DefaultHandler
{
    private static final String LOG_TAG = "BxRssHandler";
    
    private static final String TAG_PUB_DATE                = "pubDate";
    private static final String TAG_TTL                     = "ttl";
    private static final String TAG_RSS                     = "rss";
    private static final String TAG_ITEM                    = "item";
    private static final String TAG_TITLE                   = "title";
    private static final String TAG_DESCRIPTION             = "description";
    private static final String TAG_STYLE                   = "style";
    private static final String TAG_LINK                    = "link";
    private static final String TAG_GUID                    = "guid";
    private static final String TAG_THUMBNAIL               = "thumbnail";
    private static final String TAG_THUMBNAIL_WITH_NAMESPACE = "media:thumbnail";
    /**
     * A highlight element supplies the selected and clicked URLs, a content element the content
     * URL, and a thumbnail element the main URL.
     */
    private static final String TAG_THUMBNAIL_HI            = "highlight";
    private static final String TAG_THUMBNAIL_HI_WITH_NAMESPACE = "media:highlight";
    private static final String TAG_CONTENT_IMG             = "content";
    private static final String TAG_CONTENT_IMG_WITH_NAMESPACE = "media:content";
    private static final String TAG_ENCLOSURE               = "enclosure";
    private static final String ATTR_URL                    = "url";
    
    /**
     * Holds the character data since the previous end tag, including any whitespace before a start
     * tag, which is why every value read from it is trimmed.
     */
    private StringBuilder tagText                           = null;
    /**
     * True between the rss start and end tags; elements outside are ignored.
     */
    private boolean rssStarted;
    private BxRssFeed rssFeed                               = null;
    private BxRssItem currRssItem;
    /**
     * True inside an item and cleared at the item end tag, so channel elements that come after
     * items go to the feed again.
     */
    private boolean itemsStarted                            = false;
    /**
     * Incremented once per completed item and never reset, so it counts items over the handler's
     * life; it is used only in log messages.
     */
    private int parcedRssItems;
    /**
     * Created at each item start, so it is not null while itemsStarted is set; it is attached to
     * the item when the item ends.
     */
    private BxRssItem.BxRssClickableMediaItem thumbnail;
    /**
     * Formats are tried in array order: with a weekday first, then without. Day and month names
     * are matched in English, as RFC 822 gives them, whatever the device's locale. The instances
     * are per handler because SimpleDateFormat keeps parse state and must not be shared across
     * threads.
     */
    private final SimpleDateFormat[] rfc822DateFormats      = {
                                            new SimpleDateFormat("EEE, d MMM yy HH:mm:ss z", Locale.US),
                                            new SimpleDateFormat("EEE, d MMM yy HH:mm z",    Locale.US),
                                            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US),
                                            new SimpleDateFormat("EEE, d MMM yyyy HH:mm z",  Locale.US),
                                            new SimpleDateFormat("d MMM yy HH:mm z",         Locale.US),
                                            new SimpleDateFormat("d MMM yy HH:mm:ss z",      Locale.US),
                                            new SimpleDateFormat("d MMM yyyy HH:mm z",       Locale.US),
                                            new SimpleDateFormat("d MMM yyyy HH:mm:ss z",    Locale.US)};
    /**
     * Output format for pubDate values that parse, written in the JVM's default time zone.
     */
    private final SimpleDateFormat dateOutputFormat         = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
    
    /**
     * The url of the item's last enclosure element, used only when no thumbnail element gave a
     * URL.
     */
    private String backupImageUrl;
    /**
     * Item title with no namespace; it is preferred over mrssTitle.
     */
    private String rssTitle; 
    /**
     * Item title in the media namespace matched at the title end tag; it is used when the plain
     * title is empty or absent.
     */
    private String mrssTitle; 

	private long startTime;
    
   /*************************************************************
    *************************************************************
    **
    **          p u b l i c   a r e a
    **
    *************************************************************
    *************************************************************/
    
    public BxRssFeed GetRssFeed()
    {
        // Null until an rss start tag arrives; each rss start tag replaces it with a new feed.
        return this.rssFeed;
    }
    
    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();
        if(BxLogger.IsDebug())
        {
            BxLogger.debug(LOG_TAG, "End parsing RSS.");
        }
        
        if(BxLogger.IsInfo())
        {
            BxLogger.info(LOG_TAG, "'" + this.parcedRssItems + "' RSS item(s) parsed in '" + (System.currentTimeMillis() - this.startTime) + "' ms.");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        if(BxLogger.IsDebug())
        {
            String loggerTagText = "'" + (tagText != null && tagText.length() > 50 ? (tagText.substring(0, 50) + "...") : tagText) + "'";
            BxLogger.debug(LOG_TAG, "Tag end '" + localName + "' data: " + loggerTagText);
        }
        
        // After the rss end tag, later tags are ignored until another rss start tag.
        if(TAG_RSS.equalsIgnoreCase(localName))
        {
            this.rssStarted = false;
        }
        else if(this.rssStarted)
        {
            if(this.itemsStarted)
            {
                if(TAG_ITEM.equalsIgnoreCase(localName))
                {
                    // RSS item completed
                    if(this.thumbnail.GetUrl()==null && this.backupImageUrl !=null){
                    	this.thumbnail.SetUrl(this.backupImageUrl);
                    }                    	
                    // If both titles are non-empty the plain one wins; if the plain title is empty
                    // and the media title is Clip 1, the item gets Clip 1.
                    if(!TextUtils.isEmpty(this.rssTitle)){
                    	this.currRssItem.SetTitle(this.rssTitle);
                    }
                    else if(!TextUtils.isEmpty(this.mrssTitle)){
                    	this.currRssItem.SetTitle(this.mrssTitle);
                    }
                    this.currRssItem.SetThumbnail(this.thumbnail);
                    // An item is added only at its end tag, so an item cut short by a parse
                    // failure never reaches the feed.
                    this.rssFeed.AddRssItem(this.currRssItem);
                    this.backupImageUrl = null;
                    this.thumbnail = null;
                    this.rssTitle = null;
                    this.mrssTitle = null;
                    this.currRssItem = null;
                    this.itemsStarted = false;
                    
                    ++this.parcedRssItems;
                    if(BxLogger.IsDebug())
                    {
                        BxLogger.debug(LOG_TAG, "'" + this.parcedRssItems + "' rss item(s) parced.");
                    }
                }
                else if(TAG_TITLE.equalsIgnoreCase(localName))
                {                	
                	// Titles in any namespace other than none or the media one are ignored.
                	if (TextUtils.isEmpty(uri)){
                		this.rssTitle = this.tagText != null ? this.tagText.toString().trim() : null;
                	}
                	else if ("http://search.yahoo.com/mrss/".equalsIgnoreCase(uri)){
                		this.mrssTitle = this.tagText != null ? this.tagText.toString().trim() : null;
                	}
                }
                else if(TAG_DESCRIPTION.equalsIgnoreCase(localName))
                {                	
                    this.currRssItem.SetDescription(this.tagText != null ? this.tagText.toString().trim() : null);
                }
                else if(TAG_LINK.equalsIgnoreCase(localName))
                {
                    this.currRssItem.SetLink(this.tagText != null ? this.tagText.toString().trim() : null);
                }
                else if(TAG_STYLE.equalsIgnoreCase(localName))
                {                	
                    this.currRssItem.SetStyle(this.tagText != null ? this.tagText.toString().trim() : null);
                }
                else if(TAG_PUB_DATE.equalsIgnoreCase(localName))
                {
                    // ParseDate returns the reformatted date, the original text if no format
                    // matched, or null for empty text.
                    this.currRssItem.SetPubDate(this.ParseDate(this.tagText != null ? this.tagText.toString().trim() : null));
                }
                else if(TAG_GUID.equalsIgnoreCase(localName))
                {
                    this.currRssItem.SetGuid(this.tagText != null ? this.tagText.toString().trim() : null);
                }
            }
            else
            {
                // Outside an item, any title, description or link ending inside rss sets the
                // feed's field, including one nested in another channel child, and the last to end
                // wins.
                if(TAG_TITLE.equalsIgnoreCase(localName))
                {
                    this.rssFeed.SetTitle(this.tagText != null ? this.tagText.toString().trim() : null);
                }
                else if(TAG_DESCRIPTION.equalsIgnoreCase(localName))
                {
                    this.rssFeed.SetDescription(this.tagText != null ? this.tagText.toString().trim() : null);
                }
                else if(TAG_LINK.equalsIgnoreCase(localName))
                {
                    this.rssFeed.SetLink(this.tagText != null ? this.tagText.toString().trim() : null);
                }
                else if(TAG_TTL.equalsIgnoreCase(localName))
                {
                    // Example: 60 gives 60. Empty or missing text gives 0, and non-numeric or
                    // out-of-range text such as abc also gives 0 with a warning.
                    String ttlStr   = (this.tagText != null ? this.tagText.toString().trim() : null);
                    int ttl         = 0;
                    
                    if(!TextUtils.isEmpty(ttlStr))
                    {
                        try
                        {
                            ttl = Integer.parseInt(ttlStr);
                        }
                        catch(NumberFormatException e)
                        {
                            if(BxLogger.IsWarn()){
                                BxLogger.warn(LOG_TAG, "Could not parse ttl string '" + ttlStr + "' to integer.");
                            }
                        }
                    }

                    this.rssFeed.SetTTL(ttl);
                }
            }
        }
        
        // Cleared after every end tag so that the next element's text starts fresh.
        this.tagText = null;
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        if(BxLogger.IsDebug())
        {
            BxLogger.debug(LOG_TAG, "Start parcing RSS.");
        }
        
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        if(BxLogger.IsDebug())
        {
            BxLogger.debug(LOG_TAG, "Tag start: " + localName);
        }
        
        if(TAG_RSS.equalsIgnoreCase(localName))
        {
            // The feed is created here, so its title, description and link are set only from
            // elements inside rss.
            this.rssFeed = new BxRssFeed();
            this.rssStarted = true;
        }
        else if(this.rssStarted)
        {
            if(TAG_ITEM.equalsIgnoreCase(localName))
            {
                this.itemsStarted = true;
                this.currRssItem      = new BxRssItem();
                this.thumbnail   = new BxRssItem.BxRssClickableMediaItem();
            }
            else if(this.itemsStarted)
            {
                // The url attribute is looked up by qualified name and is null when absent.
                if(TAG_THUMBNAIL.equalsIgnoreCase(localName) || TAG_THUMBNAIL_WITH_NAMESPACE.equalsIgnoreCase(localName))
                {
                    this.thumbnail.SetUrl(attributes.getValue(ATTR_URL));
                }
                else if(TAG_THUMBNAIL_HI.equalsIgnoreCase(localName) || TAG_THUMBNAIL_HI_WITH_NAMESPACE.equalsIgnoreCase(localName))
                {
                    // One highlight URL serves as both the selected and the clicked URL.
                    this.thumbnail.SetSelectedUrl(attributes.getValue(ATTR_URL));
                    this.thumbnail.SetClickedUrl(attributes.getValue(ATTR_URL));
                }
                else if(TAG_CONTENT_IMG.equalsIgnoreCase(localName) || TAG_CONTENT_IMG_WITH_NAMESPACE.equalsIgnoreCase(localName))
                {
                    this.thumbnail.SetContentUrl(attributes.getValue(ATTR_URL));
                }
                else if(TAG_ENCLOSURE.equalsIgnoreCase(localName))
                {
                    // A later enclosure in the same item overwrites an earlier one.
                    this.backupImageUrl = (attributes.getValue(ATTR_URL));
                }
            }
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if(this.tagText == null)
        {
            this.tagText = new StringBuilder();
            this.tagText.append(ch, start, length);
        }
        else
        {
            this.tagText.append(ch, start, length);
        }
    }
    
   /*************************************************************
    *************************************************************
    **
    **          p r i v a t e   a r e a
    **
    *************************************************************
    *************************************************************/
    
    private String ParseDate(String dateStr)
    {
        String parsedStr = null;
        // Null or empty input returns null; non-empty input that matches no format is returned
        // unchanged.
        if(!TextUtils.isEmpty(dateStr))
        {
            Date pubDate = null;
            
            // try parsing the input string with multiple formats
            for(int i = 0; i < this.rfc822DateFormats.length; i++)
            {
                try
                {
                    // The first format that parses wins. Example: Tue, 10 Jun 03 04:00 GMT fails
                    // the first format, which expects seconds after the minutes, and matches the
                    // second.
                    pubDate = this.rfc822DateFormats[i].parse(dateStr);
                    if(pubDate != null)
                    {
                        break;
                    }
                }
                catch(ParseException e){}
            }
            
            parsedStr = dateStr;
            if(pubDate != null)
            {
                // With the JVM in GMT, the example above becomes 10/06/2003 04:00:00.
                parsedStr = dateOutputFormat.format(pubDate);
            }
        }
        return parsedStr;
    }
}
