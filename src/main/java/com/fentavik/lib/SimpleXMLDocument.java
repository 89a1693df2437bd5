package com.fentavik.lib;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Flat key/value view of an XML document: each element's text is stored under its local name, so
 * repeated names keep only the last value read.
 */
public class SimpleXMLDocument {	
	private Map<String, Attributes> _attributes = new HashMap<String, Attributes>();
	/**
	 * Linked map so values() and iteration follow document order of the first appearance of each
	 * element name.
	 */
	private Map<String, String> _values = new LinkedHashMap<String, String>();
	private String _xml;
	
	protected String _emptyValueString = "";
	
	public SimpleXMLDocument(String xml) {
		setXML(xml);
	}
	
	/**
	 * The empty-value string is assigned after this(xml) has parsed, which is fine since it is
	 * only read by the getters.
	 */
	public SimpleXMLDocument(String xml, String emptyValueString) {
		this(xml);
		_emptyValueString = emptyValueString;
	}
	
	public void setXML(String xml) {
		_xml = xml;
		parse();
	}
	
	/**
	 * Returns _emptyValueString both for a missing key and for an element whose text is empty.
	 */
	public String getValue(String key) {
		String result = _values.get(key);
		if (TextUtils.isEmpty(result))
			result = _emptyValueString;
		return result;
	}
	
	/**
	 * The format is applied only to non-empty text; e.g. format "%s kg" on "2" gives "2 kg", on ""
	 * gives the empty-value string.
	 */
	public String getValue(String key, String format) {
		String result = _values.get(key);
		
		return TextUtils.isEmpty(result) ? _emptyValueString : String.format(format, result);
	}
	
	/**
	 * True even when the element was present but empty, unlike getValue which treats both alike.
	 */
	public boolean hasValue(String key) {
		return _values.containsKey(key);
	}	
	
	public int getCount() {
		return _values.size();
	}
	
	public Map<String, String> values() {
		return _values;
	}
		
	/**
	 * Any parse failure is only printed; values read before the error stay in the maps, and a null
	 * xml fails here too.
	 */
	protected void parse() {
		try {	    
	        /* Get a SAXParser from the SAXParserFactory. */
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();

	        /* Get the XMLReader of the SAXParser we created. */
	        XMLReader xr = sp.getXMLReader();

	        /* Don't resolve external entities; ignore parsers that don't know these features. */
	        try {
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException e) {
	        	// feature not supported by this parser
	        }
	        
	        /* Create a new ContentHandler and apply it to the XML-Reader*/
	        DefaultHandler myExampleHandler = instantiateHandler();
	        xr.setContentHandler(myExampleHandler);
	        
	        /* Parse the xml-data from the string. */
	        xr.parse(new InputSource(new ByteArrayInputStream(_xml.getBytes())));
	        /* Parsing has finished. */

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Subclasses override this to collect values with a different handler.
	 */
	protected DefaultHandler instantiateHandler() {
		return new ExampleHandler();
	}
	
	 class ExampleHandler extends DefaultHandler{
	    
    String currentElement = null;
    StringBuffer elementBuffer = null;
        
    public ExampleHandler(){
      super();
    }
        
    /* Is called at the start of the document. */
    @Override
    public void startDocument() throws SAXException {
    	// Clearing here keeps a re-parse via setXML from mixing old and new values.
    	_attributes.clear();
    	_values.clear();
    }
    
    /* Is called on the event: Opening <xml-tag> */
    @Override
    public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
      super.startElement(uri, localName, qName, attributes);
      // Keyed by localName, which the namespace-aware parser fills.
      this.currentElement = localName;
      this.elementBuffer = new StringBuffer();
      // The Attributes object is kept as given; SAX parsers may reuse it after this call returns.
      _attributes.put(this.currentElement, attributes);
    }
    
    /* Is called for the text inside an element; the text may come in several chunks,
     * so it is collected in our own StringBuffer. */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      super.characters(ch, start, length);
      if(this.elementBuffer != null) {
        this.elementBuffer.append(ch, start, length);
      }
    }

    /* Is called on the event: Closing </xml-tag> */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      super.endElement(uri, localName, qName);
      // Only a leaf element closes with a matching name; a parent's end tag finds currentElement
      // already null and stores nothing.
      if (TextUtils.equals(this.currentElement, localName)) {
        if (this.elementBuffer != null) {
        	_values.put(this.currentElement, elementBuffer.toString());
        	this.currentElement = null;
        	this.elementBuffer = null;
        }
      }
    }    
    }
}
