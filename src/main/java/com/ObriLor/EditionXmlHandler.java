/*
 * Turns SAX events for an edition document into an EEdition tree. startElement creates a section,
 * page, story, media item or page link under whichever parent is currently open and keeps it in a
 * field. endElement clears that field again, so an element whose parent is not open is ignored.
 * Flags set on the title, body and media text elements tell characters where to append incoming
 * text, which may arrive in several chunks. getEEdition stays null until a publication element has
 * been seen.
 */
package com.ObriLor;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the edition XML.
 */
public class EditionXmlHandler extends DefaultHandler {

	private EEdition _ee;
	private ESection _section;
	private EPage _page;
	private EStory _story;
	private EMedia _media;
	private EPageLink _link;
	private String _storyId = null;	// Temporarily holds the current storyId as each is parsed
	/**
	 * characters checks story title, story body, media title, media name and media caption in that
	 * order, and appends to the first one whose flag is set.
	 */
	private boolean _titleForStory = false;
	private boolean _bodyForStory = false;
	private boolean _titleForMedia = false;
	private boolean _nameForMedia = false;
	private boolean _capForMedia = false;

	public EditionXmlHandler() {
		super();
	}

	public EEdition getEEdition() {
		return _ee;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Elements are matched by localName, which SAX parsers fill in only when they are
		// namespace-aware.
		if (localName.equals("publication")) {
			_ee = new EEdition(attributes.getValue("id"), attributes.getValue("date"));
		} else if (localName.equals("section")) {
			if (_ee != null) {
				_section = new ESection(attributes.getValue("name"), attributes.getValue("altName"));
				_ee.addSection(_section);
			}
		} else if (localName.equals("page")) {
			if (_section != null) {
				// A missing or non-numeric number attribute makes this throw, ending the parse
				// with an exception.
				int num = Integer.parseInt(attributes.getValue("number"));
				_page = new EPage(attributes.getValue("id"), _section.getName(), num);
				_section.addPage(_page);
			}
		} else if (localName.equals("httplink")) {
			if (_ee != null && _page != null) {
				// EPageLink keeps these raw values and also stores them scaled by DEFAULT_REZ.
				float x = Float.parseFloat(attributes.getValue("x"));
				float y = Float.parseFloat(attributes.getValue("y"));
				float w = Float.parseFloat(attributes.getValue("w"));
				float h = Float.parseFloat(attributes.getValue("h"));
				String link = attributes.getValue("url");
				_link = new EPageLink(_page.getId(), _page.getPage(), EPageLink.HTTP, x, y, w, h, link);
				_ee.addPageLink(_link);
			}
		} else if (localName.equals("emaillink")) {
			if (_ee != null && _page != null) {
				float x = Float.parseFloat(attributes.getValue("x"));
				float y = Float.parseFloat(attributes.getValue("y"));
				float w = Float.parseFloat(attributes.getValue("w"));
				float h = Float.parseFloat(attributes.getValue("h"));
				// E-mail links read their address from the url attribute, the same attribute that
				// HTTP links use.
				String link = attributes.getValue("url");
				_link = new EPageLink(_page.getId(), _page.getPage(), EPageLink.EMAIL, x, y, w, h, link);
				_ee.addPageLink(_link);
			}
		} else if (localName.equals("jumplink")) {
			if (_ee != null && _page != null) {
				float x = Float.parseFloat(attributes.getValue("x"));
				float y = Float.parseFloat(attributes.getValue("y"));
				float w = Float.parseFloat(attributes.getValue("w"));
				float h = Float.parseFloat(attributes.getValue("h"));
				// The target is a page id taken from the pageid attribute, not a page number.
				String link = attributes.getValue("pageid");
				_link = new EPageLink(_page.getId(), _page.getPage(), EPageLink.JUMP, x, y, w, h, link);
				_ee.addPageLink(_link);
			}
		} else if (localName.equals("storylinks")) {
			if (_ee != null && _page != null) {
				// The story id is held until this element ends, so that each nested storylink
				// becomes a STORY link to that story.
				_storyId = attributes.getValue("storyid");
			}
		} else if (localName.equals("storylink")) {
			if (_storyId != null && _ee != null && _page != null) {
				float x = Float.parseFloat(attributes.getValue("x"));
				float y = Float.parseFloat(attributes.getValue("y"));
				float w = Float.parseFloat(attributes.getValue("w"));
				float h = Float.parseFloat(attributes.getValue("h"));
				_link = new EPageLink(_page.getId(), _page.getPage(), EPageLink.STORY, x, y, w, h, _storyId);
				_ee.addPageLink(_link);
			}
		} else if (localName.equals("story")) {
			if (_section != null && _page != null) {
				// A story must sit inside both a section and a page, and it records the id of the
				// enclosing page.
				_story = new EStory(attributes.getValue("id"), _page.getId());
				_story.setRank(Integer.parseInt(attributes.getValue("rank")));
				// Only the exact value "1" marks a story as breaking; if the breaking attribute is
				// missing, the equals call throws.
				_story.setBreaking( (attributes.getValue("breaking").equals("1")) ? true : false );
				_story.setLastUpdate(attributes.getValue("lastUpdate"));
				_section.addStory(_story);
			}
		} else if (localName.equals("title")) {
			if (_story != null) {
				_titleForStory = true;
			}
		} else if (localName.equals("body")) {
			if (_story != null) {
				_bodyForStory = true;
			}
		} else if (localName.equals("mediaList")) {
			// do nothing
		} else if (localName.equals("media")) {
			if (_story != null) {
				// Media needs an open story; rank and type are parsed as integers, and type is
				// later compared with EMedia.PHOTO and EMedia.VIDEO.
				_media = new EMedia(attributes.getValue("id"), Integer.parseInt(attributes.getValue("rank")), Integer.parseInt(attributes.getValue("type")));
				_story.addMedia(_media);
			}
		} else if (localName.equals("mediaName")) {
			if (_media != null) {
				_nameForMedia = true;
			}
		} else if (localName.equals("mediaCaption")) {
			if (_media != null) {
				_capForMedia = true;
			}
		} else if (localName.equals("mediaTitle")) {
			if (_media != null) {
				_titleForMedia = true;
			}
		}
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Clearing the current object here keeps later elements from attaching to a parent that
		// has already closed.
		if (localName.equals("section")) {
			_section = null;
		} else if (localName.equals("page")) {
			_page = null;
		} else if (localName.equals("httplink")) {
			_link = null;
		} else if (localName.equals("emaillink")) {
			_link = null;
		} else if (localName.equals("jumplink")) {
			_link = null;
		} else if (localName.equals("storylinks")) {
			_storyId = null;
			_link = null;
		} else if (localName.equals("storylink")) {
			_link = null;
		} else if (localName.equals("story")) {
			_story = null;
		} else if (localName.equals("title")) {
			_titleForStory = false;
		} else if (localName.equals("body")) {
			_bodyForStory = false;
			if (_story != null) {
				// The body is complete only at its end tag, so the preview is built here rather
				// than in characters.
				_story.finalizeBody();
			}
		} else if (localName.equals("mediaList")) {
			// do nothing
		} else if (localName.equals("media")) {
			_media = null;
		} else if (localName.equals("mediaName")) {
			_nameForMedia = false;
		} else if (localName.equals("mediaCaption")) {
			_capForMedia = false;
		} else if (localName.equals("mediaTitle")) {
			_titleForMedia = false;
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		if (_titleForStory && _story != null) {
			// Each chunk is copied into a new String because SAX may reuse the char array after
			// this call returns.
			_story.appendTitle(new String(ch, start, length));
		} else if (_bodyForStory && _story != null) {
			_story.appendBody(new String(ch, start, length));
		} else if (_titleForMedia && _media != null) {
			_media.appendTitle(new String(ch, start, length));
		} else if (_nameForMedia && _media != null) {
			_media.appendName(new String(ch, start, length));
		} else if (_capForMedia && _media != null) {
			_media.appendCaption(new String(ch, start, length));
		}
		super.characters(ch, start, length);
	}
}
