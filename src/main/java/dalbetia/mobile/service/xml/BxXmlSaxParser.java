package dalbetia.mobile.service.xml;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.exception.BxDalbetiaSaxParseException;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class responsible for sax parsing of XML input source.
 * 
 * Simple wrapper for Java's SAX API.
 * 
 */
public class BxXmlSaxParser
{
    /**
     * Used when content is provided via simple string.
     */
    public static final int CONTENT_STRING_LITERAL  = 1;
    
    /**
     * Used when content is provided via url string.
     */
    public static final int CONTENT_URL             = 0;
    
    /**
     * Parse input stream
     * 
     * @param content content from which to parse xml input stream
     * @param contentType {@link BxXmlSaxParser#CONTENT_URL} or {@link BxXmlSaxParser#CONTENT_STRING_LITERAL}
     * @param saxHandler {@link DefaultHandler} sax handler object
     * 
     * @throws BxDalbetiaSaxParseException if parsing of a content fails.
     */
    public static void Parse(String content, int contentType, DefaultHandler saxHandler) throws BxDalbetiaSaxParseException
    {
        // contentType decides whether content is the XML itself or a URL to download it from.
        // The stream, a connection's for a URL, is closed once parsed, whether or not it parsed.
        InputStream inputStream     = GetInputStream(content, contentType);
        try
        {
            Parse(inputStream, saxHandler);
        }
        finally
        {
            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch(IOException ignored){}
            }
        }
    }
    
    /**
     * Parse input stream
     * 
     * @param inputStream inputStream from which to parse xml input stream
     * @param saxHandler {@link DefaultHandler} sax handler object
     * 
     * @throws BxDalbetiaSaxParseException if parsing of a content fails.
     */
    public static void Parse(InputStream inputStream, DefaultHandler saxHandler) throws BxDalbetiaSaxParseException
    {
        // Uses the "encoding" value from the application context, or UTF-8 if it is not set.
        String encoding = BxApplicationContext.GetInstance().Get("encoding", "UTF-8");
        Parse(inputStream, saxHandler, encoding);
    }
    
    /**
     * Parse input stream
     * 
     * @param inputStream inputStream from which to parse xml input stream
     * @param saxHandler {@link DefaultHandler} sax handler object
     * 
     * @throws BxDalbetiaSaxParseException if parsing of a content fails.
     */
    public static void Parse(InputStream inputStream, DefaultHandler saxHandler, String encoding) throws BxDalbetiaSaxParseException
    {
        // validate parameters
        if(inputStream == null)
        {
            // Checked before the try block, so these errors reach the caller as
            // IllegalArgumentException, not wrapped. A URL that could not be connected arrives
            // here as a null stream.
            throw new IllegalArgumentException("'inputStream' cannot be NULL.");
        }
        if(saxHandler == null)
        {
            throw new IllegalArgumentException("'saxHandler' cannot be NULL.");
        }
                
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handlers match on localName, which only a namespace-aware parser fills.
            factory.setNamespaceAware(true);
            // do not resolve external entities
            try
            {
                // External general and parameter entities are not fetched while parsing.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(Exception ignored){}
            SAXParser parser = factory.newSAXParser();
            // Decoding is done by the reader with the given encoding. With a character stream, the
            // parser works on the decoded characters rather than the bytes.
            InputSource is = new InputSource(new InputStreamReader(inputStream, encoding));
            parser.parse(is, saxHandler);
        }
        catch(Exception e)
        {
            // Any failure, including SAXException thrown by the handler and an unknown encoding
            // name, is wrapped in BxDalbetiaSaxParseException.
            throw new BxDalbetiaSaxParseException("Failed to parse XML content from input stream.", e);
        }
    }
    
    /**
     * Returns null when no connection can be made for a URL; the caller's null check then rejects
     * it.
     */
    private static InputStream GetInputStream(final String content, final int contentType) throws BxDalbetiaSaxParseException {
        InputStream in = null;
        switch(contentType)
        {
            case CONTENT_STRING_LITERAL:
                try {
                    // Uses the same encoding lookup as Parse, so the string is encoded and decoded
                    // with the same charset.
                    String encoding = BxApplicationContext.GetInstance().Get("encoding", "UTF-8");
                    in = new ByteArrayInputStream(content.getBytes(encoding));
                } catch (UnsupportedEncodingException e) {
                    throw new BxDalbetiaSaxParseException("Unsupported encoding for content: " + content, e);
                }
                
                break;
                
            case CONTENT_URL:
                // creating a connection
                URLConnection connection = BxServiceFactory.GetDownloadService().MakeConnection(content, null, "GET", null);
                if(connection != null)
                {
                    try {
                        in = connection.getInputStream();
                    } catch (IOException e) {
                        throw new BxDalbetiaSaxParseException("Could not open input stream from an url: " + content, e);
                    }
                }
                else{
                    BxApplication bxApplication = BxApplication.GetInstance();
                    // The warning is logged only when the network reports it is connected; being
                    // offline gives no log.
                    if(bxApplication.IsNetworkAvailableAndConnected()){
                        if(BxLogger.IsWarn()){
                            BxLogger.warn("Cound not open http connection to parse xml");
                        }
                    }
                }
                
                break;
                
            default:
            	// Any value other than CONTENT_URL or CONTENT_STRING_LITERAL is logged and
            	// rejected.
            	String message = "Unknow XML content type. Cannot create xml handler.";
                if(BxLogger.IsError()){
                	BxLogger.error(message);
                }
                throw new BxDalbetiaSaxParseException(message);
        }
        return in;
    }
}
