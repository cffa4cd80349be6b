/*
 * Builds a BxPropertyBag from manifest XML through SAX callbacks. Each element whose isroot
 * attribute is TRUE opens a section with its own bag, and when that element closes the bag is
 * stored in the top-level bag under the text of the section's id element. Inside a section's
 * properties element, each item becomes a BxPropertyValue stored under the item's name text. Its
 * value comes from the itemvalue that has no datetimecondition or locationcondition child, and a
 * literal value is converted by the BxDataExtractor picked from the item's type attribute. The
 * flags isRoot, isProperties, isPropertyItem and isParsingItemValues track nesting: startElement
 * sets them and endElement clears them. tagText holds the character data collected since the
 * previous end tag.
 */
package dalbetia.mobile.service.xml;

import dalbetia.mobile.model.BxPropertyBag;
import dalbetia.mobile.model.BxPropertyValue;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.data.extractor.BxDataExtractor;
import dalbetia.mobile.util.data.extractor.BxDataExtractorFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parse state lives in instance fields that the SAX callbacks update in document order.
 * startDocument replaces the result bag, so a reused handler keeps only the latest parse's result.
 */
public class BxManifestHandler extends DefaultHandler
{
    private static final String LOG_TAG                           = "BxManifestHandler";
    /**
     * Tag names are matched ignoring case, except itemvalue, datetimecondition and
     * locationcondition, which are compared with equals and so must be lowercase.
     */
    private static final String TAG_ID                            = "id";
    private static final String TAG_ITEM                          = "item";
    private static final String TAG_ITEMVALUE                     = "itemvalue";
    private static final String TAG_DATETIMECONDITION             = "datetimecondition";
    private static final String TAG_LOCATIONCONDITION             = "locationcondition";
    private static final String TAG_NAME                          = "name";
    private static final String TAG_VALUE                         = "value";
    private static final String TAG_PROPERTIES                    = "properties";
    /**
     * An element starts a root section only when this attribute equals TRUE in any letter case;
     * any other value, or no attribute, does not.
     */
    private static final String ATTR_ROOT_ELEMENT                 = "isroot";
    private static final String ATTR_TYPE                         = "type";
    private static final String TRUE_STRING_LITERAL_VALUE         = "TRUE";
    
    /**
     * Collects all character data from the previous end tag up to the current one, so indentation
     * before a start tag lands in it too. Values read from it are therefore trimmed, and
     * endElement clears it after every tag.
     */
    private StringBuilder tagText                                 = null;
    private boolean isRoot                                        = false;
    private boolean isProperties                                  = false;
    private boolean isPropertyItem                                = false;
    /**
     * True from an itemvalue start tag to its end tag; value and condition children are handled
     * only while it is set.
     */
    private boolean isParsingItemValues;
    /**
     * Starts true for each itemvalue and turns false once a datetimecondition or locationcondition
     * child opens, so only an itemvalue with no condition becomes the item's default.
     */
    private boolean isDefaultItemValue;
    /**
     * Trimmed text of the last id element that ended inside the current root; it is the key under
     * which the root's bag is stored.
     */
    private String rootKeyId                                      = null;
    private String propertyItemName                               = null;
    /**
     * Only Strings are assigned: the text of the first value element in the current itemvalue, or
     * null until one ends.
     */
    private Object propertyItemValue                              = null;
    /**
     * Top-level bag that maps each root's id to that root's own bag; it is created in
     * startDocument.
     */
    private BxPropertyBag propertyBag                             = null;
    /**
     * The current item's type attribute, or null when absent. It is copied into every value
     * element of that item as its resource type.
     */
    private String currResourceType;
    
    /**
     * Set in startDocument; endDocument logs the milliseconds elapsed since then.
     */
    private long startTime;
    
    /* tmp fields */
    private String currRootTag                                  = null;        // which tag are we currently in
    private BxPropertyBag currRootPropertyBag                   = null;        // current root tag property bag
    /**
     * After an itemvalue ends, this still points to that itemvalue's object. So when an item has
     * no default itemvalue, the item end tag sees the last itemvalue instead.
     */
    private BxPropertyValue currPropertyValue                   = null;        // current property item
    private BxPropertyValue defaultPropertyValue                = null;        // current item's default value
    
   /*************************************************************
    *************************************************************
    **
    **          p u b l i c   a r e a
    **
    *************************************************************
    *************************************************************/
    
    public BxPropertyBag GetPropertyBag()
    {
        // Null before the first startDocument; after a parse it holds the bag of root bags.
        return this.propertyBag;
    }
    
    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();
        
        /* reset fields */
        this.rootKeyId          = null;
        // propertyBag is not cleared here, so GetPropertyBag still returns the result after
        // parsing ends.
        this.isProperties       = false;
        this.isPropertyItem     = false;
        this.propertyItemName   = null;
        this.propertyItemValue  = null;
        
        if(BxLogger.IsDebug())
        {
            BxLogger.debug(LOG_TAG, "End parsing application XML manifest.");
        }
        if(BxLogger.IsInfo())
        {
            BxLogger.info(LOG_TAG, "Parsed in '" + (System.currentTimeMillis() - this.startTime) + "' ms.");
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        if(BxLogger.IsDebug())
        {
            // Log text is cut to its first 50 characters plus an ellipsis, and a null buffer
            // prints as null.
            String loggerTagText = "'" + (tagText != null && tagText.length() > 50 ? (tagText.substring(0, 50) + "...") : tagText) + "'";
            BxLogger.debug(LOG_TAG, "Tag end '" + localName + "' data: " + loggerTagText);
        }
        
        // Outside a root section, end tags do nothing except clear tagText below.
        if(this.isRoot)
        {
            // The section closes on the first end tag whose name matches the root's tag name,
            // ignoring case. Its bag is then stored under rootKeyId, which is null if no id
            // element ended inside it.
            if(this.currRootTag.equalsIgnoreCase(localName))
            {
                this.isRoot = false;
                this.propertyBag.Set(this.rootKeyId, this.currRootPropertyBag);
                this.currRootTag            = null;
                this.rootKeyId                 = null;
                this.currRootPropertyBag    = null;
            }
            else
            {
                // This check comes before the properties branch, so an id element anywhere in the
                // root, including inside properties, sets the key, and the last one to end wins.
                if(TAG_ID.equalsIgnoreCase(localName))
                {
                    // Whitespace collected before the id start tag is removed by trim, so an
                    // indented id element holding abc gives abc. It gives null only if no
                    // characters at all arrived since the previous end tag.
                    this.rootKeyId = this.tagText != null ? this.tagText.toString().trim() : null;
                }
                else if(TAG_PROPERTIES.equalsIgnoreCase(localName))
                {
                    // Leaving properties clears the item state so that nothing carries into later
                    // elements of the root.
                    this.isProperties       = false;
                    this.propertyItemValue  = null;
                    this.propertyItemName   = null;
                    currPropertyValue      = null;
                    this.defaultPropertyValue = null;
                }
                else if(this.isProperties)
                {
                    if(TAG_ITEM.equalsIgnoreCase(localName))
                    {
                        // propertyItemName is reset at each item start, so it is null here only
                        // when this item had no name child. Such an item is logged and not stored.
                        if(this.propertyItemName != null)
                        {
                            // The default itemvalue is the property's value, wherever it stands.
                            if(this.defaultPropertyValue != null)
                            {
                                currPropertyValue = this.defaultPropertyValue;
                            }
                            // Null when the item had no itemvalue child; the item is then skipped
                            // without a log entry.
                            if(currPropertyValue != null)
                            {
                                // create value based on resource type
                                if("literal".equals(currPropertyValue.GetType()))
                                {
                                    // Example: an item with type X whose default itemvalue holds
                                    // value red of type literal. The extractor for X receives red,
                                    // and its result replaces red.
                                    BxDataExtractor dataExtractor       = BxDataExtractorFactory.GetDataExtractor(currPropertyValue.GetResourceType());
                                    Object dataHelperValueExtracted     = null;
                                    
                                    if(dataExtractor != null)
                                    {
                                        try
                                        {
                                            // GetValue holds the raw String stored when the
                                            // default itemvalue ended.
                                            dataHelperValueExtracted = dataExtractor.Extract((String) currPropertyValue.GetValue());
                                        }
                                        catch(Exception e)
                                        {
                                            if(BxLogger.IsError())
                                            {
                                                BxLogger.error(LOG_TAG, "Could not extract value from property value", e);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if(BxLogger.IsError())
                                        {
                                            BxLogger.error(LOG_TAG, "Could not find data extractor");
                                        }
                                    }
                                    
                                    // When no extractor exists for the resource type, or
                                    // extraction throws, the error is logged and the value becomes
                                    // null rather than keeping the raw text.
                                    currPropertyValue.SetValue(dataHelperValueExtracted);
                                }
                                
                                // Values whose type is anything other than literal are stored with
                                // their raw string.
                                this.currRootPropertyBag.Set(this.propertyItemName, currPropertyValue);
                            }
                        }
                        else if(BxLogger.IsError())
                        {
                            BxLogger.error(LOG_TAG, "Missing id tag for root: " + this.currRootTag);
                        }
                        // Clears the per-item state for the next item; propertyItemName is cleared
                        // instead when the next item starts.
                        this.isPropertyItem     = false;
                        this.propertyItemValue  = null;
                        currPropertyValue      = null;
                        this.defaultPropertyValue = null;
                    }
                    else if(this.isPropertyItem)
                    {
                        if(TAG_NAME.equalsIgnoreCase(localName))
                        {
                            // This is checked before the itemvalue branch, so a name element
                            // nested inside an itemvalue also sets the item name.
                            this.propertyItemName = this.tagText != null ? this.tagText.toString().trim() : null;
                        }
                        else if(this.isParsingItemValues)
                        {
                            if(TAG_VALUE.equalsIgnoreCase(localName))
                            {
                                // Only the first "value" text in an itemvalue is kept, because
                                // propertyItemValue is cleared only when an itemvalue starts or
                                // the item or "properties" ends.
                                if(this.propertyItemValue == null)
                                {
                                    // A value element with no collected characters yields an empty
                                    // string, which still marks the first value as taken.
                                    this.propertyItemValue = this.tagText != null ? this.tagText.toString().trim() : "";
                                }
                            }
                            else if(TAG_ITEMVALUE.equals(localName))
                            {
                                // reset condition 
                                currPropertyValue.SetCondition(null);
                                
                                // set value if this is a property's default value
                                if(this.isDefaultItemValue)
                                {
                                    // The default's value is fixed here as raw text; conversion by
                                    // the data extractor waits for the item end tag.
                                    currPropertyValue.SetValue(this.propertyItemValue);
                                    this.defaultPropertyValue = currPropertyValue;
                                }
                                
                                // With these cleared, value and condition tags that follow outside
                                // an itemvalue are ignored.
                                this.isParsingItemValues = false;
                                this.isDefaultItemValue = false;
                            }
                        }
                    }
                }
            }
        }
        
        this.tagText = null;
    }
    
    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        // A new bag is created on every parse, so a second parse's result no longer contains the
        // first one's roots.
        this.propertyBag = new BxPropertyBag();
        if(BxLogger.IsDebug())
        {
            BxLogger.debug(LOG_TAG, "Application manifest parsing started...");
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
        
        // Root detection runs before the nesting checks, for every element whatever the current
        // state.
        if(IsRootElement(localName, attributes))
        {
            this.isRoot = true;
            this.currRootPropertyBag = new BxPropertyBag();
        }
        else if(this.isRoot)
        {
            if(TAG_PROPERTIES.equalsIgnoreCase(localName))
            {
                this.isProperties = true;
            }
            else if(this.isProperties)
            {
                if(TAG_ITEM.equalsIgnoreCase(localName))
                {
                    this.isPropertyItem = true;
                    // Null when the item has no type attribute.
                    this.currResourceType = GetAttributeValue(attributes, ATTR_TYPE);
                    // An item without a "name" child must not take the previous item's name.
                    this.propertyItemName = null;
                }
                else if(this.isPropertyItem)
                {
                    if(TAG_ITEMVALUE.equals(localName))
                    {
                        // Each itemvalue gets its own BxPropertyValue. A default one survives
                        // through defaultPropertyValue, while a conditional one is replaced by the
                        // next itemvalue.
                        currPropertyValue = new BxPropertyValue();
                        this.isParsingItemValues = true;
                        this.isDefaultItemValue = true;
                        // Each itemvalue collects its own value text.
                        this.propertyItemValue = null;
                    }
                    else if(this.isParsingItemValues)
                    {
                        // Either condition child makes this itemvalue conditional, whether it
                        // comes before or after the value child.
                        if(TAG_DATETIMECONDITION.equals(localName))
                        {
                            this.isDefaultItemValue = false;
                        }
                        else if(TAG_LOCATIONCONDITION.equals(localName))
                        {
                            this.isDefaultItemValue = false;
                        }
                        else
                        {
                            if(TAG_VALUE.equalsIgnoreCase(localName))
                            {                                
                                // Resource type and value type are set only when a value child
                                // opens, so an itemvalue without one keeps whatever a new
                                // BxPropertyValue starts with.
                                currPropertyValue.SetResourceType(this.currResourceType);
                                
                                // get value type
                                String valueType = GetAttributeValue(attributes, ATTR_TYPE);
                                
                                // default value type is LITERAL
                                if(valueType == null)
                                {
                                    valueType = "literal";
                                }
                                
                                // set value type
                                currPropertyValue.SetType(valueType);
                            }
                        }
                    }
                }
            }
        }
    }
    
   /*************************************************************
    *************************************************************
    **
    **          p r i v a t e   a r e a
    **
    *************************************************************
    *************************************************************/
    
    /**
     * Check if current tag is top level tag
     * 
     * @return if current tag is top level tag
     */
    private boolean IsRootElement(String tagName, Attributes attributes)
    {
        boolean result      = false;
        String isRootValue  = GetAttributeValue(attributes, ATTR_ROOT_ELEMENT);
        
        // if is root tag
        if(TRUE_STRING_LITERAL_VALUE.equalsIgnoreCase(isRootValue))
        {
            result = true;
            // As a side effect of the check, records the tag name whose end tag will close this
            // root section.
            this.currRootTag = tagName;
        }
        
        return result;
    }
    
    /**
     * Get attribute value
     * 
     * @param attributes {@link Attributes} object from which to gather data
     * @param attributeName name of attribute
     * 
     * @return attribute value
     */
    private String GetAttributeValue(Attributes attributes, String attributeName)
    {
        String value = null;
        
        // Scans attributes from last to first and stops at the first match on local name, ignoring
        // case. If two names differ only in case, the later attribute wins; the result is null
        // when none matches.
        for(int i = attributes.getLength() - 1; i >= 0; i--)
        {
            if(attributeName.equalsIgnoreCase(attributes.getLocalName(i)))
            {
                // get attribute value
                value = attributes.getValue(i);
                break;
            }
        }
        
        return value;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split one text run over several calls, so chunks are appended until endElement
        // clears the buffer.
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
}
