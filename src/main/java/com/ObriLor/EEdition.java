/*
 * Holds one parsed edition. saxParse runs EditionXmlHandler over the XML and returns the edition
 * that handler built. Sections and page links are then read from the two lists kept here, in the
 * order they were added.
 */
package com.ObriLor;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * One downloaded edition of a publication: its sections in the order they are added and the links
 * of its pages.
 */
final class EEdition {

	private String _id = "";
	private String _rundate = "";
	private ArrayList<ESection> _sections = new ArrayList<ESection>();
	private ArrayList<EPageLink> _pageLinks = new ArrayList<EPageLink>();

	public EEdition(String id, String rundate) {
		_id = id;
		_rundate = rundate;
	}

	/**
	 * Parses the edition XML with a namespace-aware SAX parser, which EditionXmlHandler needs. A
	 * broken document throws; a document without a publication element gives null.
	 */
	public static EEdition saxParse(InputSource source) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		EditionXmlHandler handler = new EditionXmlHandler();
		parser.parse(source, handler);
		return handler.getEEdition();
	}

	public String getId() {
		return _id;
	}

	public String getRundate() {
		return _rundate;
	}

	public void addSection(ESection sec) {
		_sections.add(sec);
	}

	/**
	 * The list itself is returned, so a caller's changes alter this edition.
	 */
	public ArrayList<ESection> getSections() {
		return _sections;
	}

	public int getSectionCount() {
		return _sections.size();
	}

	/**
	 * Returns null when no section has that name.
	 */
	public ESection findSectionByName(String name) {
		for (ESection sec : _sections) {
			// The comparison is exact and case-sensitive, and the first section added wins when
			// names repeat.
			if (sec.getName().equals(name)) {
				return sec;
			}
		}
		return null;
	}

	public void addPageLink(EPageLink link) {
		_pageLinks.add(link);
	}

	/**
	 * The list itself is returned, not a copy.
	 */
	public ArrayList<EPageLink> getPageLinks() {
		return _pageLinks;
	}
}
