/*
 * Feeds hand-built server answers straight to the parsing and storage code, with no activity
 * involved. It covers EEdition.saxParse on an inline edition XML, UserInfo.load on JSON objects,
 * WeatherForecast.parseForecastNode on a DOM node, and DB saving, loading and writing out
 * editions. Each input is written in the test itself, so every expected value can be traced to the
 * strings it came from.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * What the app makes of the server's answers: the edition XML, the user's account and a forecast
 * day.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswerTest {

	/**
	 * Two sections. The first page carries one link of each kind and a story with two media; the
	 * second section's altName is empty, and its story is not breaking.
	 */
	private static final String EDITION =
			"<publication xmlns='http://edition.example/ns' id='P1' date='12/15/2026'>"
			+ "<section name='A' altName='News'>"
			+ "<page id='A1' number='1'>"
			+ "<httplink x='0.5' y='1' w='2' h='0.5' url='http://news.example/'/>"
			+ "<emaillink x='1' y='2' w='1' h='1' url='desk@news.example'/>"
			+ "<jumplink x='1' y='3' w='1' h='1' pageid='B1'/>"
			+ "<storylinks storyid='S1'><storylink x='0' y='4' w='6' h='2'/><storylink x='0' y='7' w='3' h='1'/></storylinks>"
			+ "<story id='S1' rank='2' breaking='1' lastUpdate='06:00'><title>Budget &amp; Taxes</title>"
			+ "<body>Short line\nThe council approved the budget on Tuesday night. It takes effect in March.</body>"
			+ "<mediaList><media id='M1' rank='1' type='0'><mediaName>vote.jpg</mediaName><mediaCaption>The vote</mediaCaption>"
			+ "<mediaTitle>Vote</mediaTitle></media><media id='M2' rank='2' type='1'><mediaName>http://v.example/1.mp4</mediaName></media></mediaList>"
			+ "</story></page></section>"
			+ "<section name='B' altName=''><page id='B1' number='2'><story id='S2' rank='1' breaking='0' lastUpdate=''>"
			+ "<title>Scores</title><body>All of the scores from the weekend games.</body></story></page></section>"
			+ "</publication>";

	private static EEdition parse(String xml) throws Exception {
		// The string's UTF-8 bytes are handed to the SAX parser through an InputSource.
		return EEdition.saxParse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}

	@Test
	public void editionXmlBecomesSectionsPagesLinksAndStories() throws Exception {
		EEdition edition = parse(EDITION);
		assertEquals("P1", edition.getId());
		assertEquals("12/15/2026", edition.getRundate());
		assertEquals(2, edition.getSectionCount());
		// findSectionByName matches the name, not the altName. A section whose altName is empty
		// reports its name instead, which is why section B gives "B".
		assertEquals("News", edition.findSectionByName("A").getAltName());
		assertEquals("B", edition.findSectionByName("B").getAltName());
		assertNull(edition.findSectionByName("News"));
		assertEquals("B1", edition.getSections().get(1).getPageList().get(0).getId());

		// Five links: http, email and jump, plus one for each of the two storylink areas. So
		// indices 3 and 4 are both story links; the one at 4 still carries storyid S1 and the id
		// of its page as its main id.
		assertEquals(5, edition.getPageLinks().size());
		EPageLink http = edition.getPageLinks().get(0);
		assertEquals(EPageLink.HTTP, http.getType());
		assertEquals("http://news.example/", http.getLinkString());
		// getX returns 72 for the link's x of 0.5.
		assertEquals(72f, http.getX(), 0.001f);
		assertEquals("desk@news.example", edition.getPageLinks().get(1).getEmailString());
		assertEquals("B1", edition.getPageLinks().get(2).getJumpPageIdString());
		assertEquals("S1", edition.getPageLinks().get(4).getStoryId());
		assertEquals("A1", edition.getPageLinks().get(4).getMainId());

		EStory story = edition.getSections().get(0).getStoryList().get(0);
		assertEquals("Budget & Taxes", story.getTitle());
		// The story takes its page id from the page element that encloses it, and breaking='1'
		// makes it breaking.
		assertEquals("A1", story.getPageId());
		assertTrue(story.isBreaking());
		// The snippet leaves out the body's first line, "Short line", and keeps the text after the
		// line break.
		assertEquals("The council approved the budget on Tuesday night. It takes effect in March.", story.getBodySnippet());
		assertEquals(2, story.getMediaList().size());
		assertEquals("The vote", story.getMediaList().get(0).getCaption());
		// The media element with type='1' is reported as EMedia.VIDEO.
		assertEquals(EMedia.VIDEO, story.getMediaList().get(1).getType());
		assertFalse(edition.getSections().get(1).getStoryList().get(0).isBreaking());
	}

	@Test
	public void brokenOrEmptyEditionsGiveNoEdition() throws Exception {
		try {
			// A document cut off halfway throws SAXException. A well-formed answer with no
			// publication element parses to null instead.
			parse(EDITION.substring(0, EDITION.length() / 2));
			fail("a truncated edition parsed");
		} catch (SAXException expected) {
		}
		assertNull(parse("<error message='No edition for that date'/>"));
	}

	@Test
	public void userInfoNeedsItsIdAndSubscriptions() throws Exception {
		UserInfo user = new UserInfo();
		// org.json accepts the single-quoted keys and strings used here.
		assertTrue(user.load(new JSONObject("{'UserId':'U-1','Subscriptions':[{'PublicationId':'P1','Publisher':'Gazette','Publication':'Daily'}]}")));
		assertEquals("U-1", user.getUserId());
		assertEquals("Gazette", user.findSubscription("P1").getPublisher());
		assertEquals("Daily", user.findSubscription("P1").getPublication());
		assertNull(user.findSubscription("P2"));

		// Loads fail without a Subscriptions array, with a subscription missing its publisher and
		// publication, or with an error object. The failed loads leave the user's earlier id and
		// subscription in place.
		assertFalse(user.load(new JSONObject("{'UserId':'U-2'}")));
		assertFalse(user.load(new JSONObject("{'UserId':'U-3','Subscriptions':[{'PublicationId':'P9'}]}")));
		assertFalse(new UserInfo().load(new JSONObject("{'error':'Device not registered'}")));
		assertEquals("U-1", user.getUserId());
		assertEquals("Daily", user.findSubscription("P1").getPublication());
	}

	private static Node forecast(String children) throws Exception {
		// Wraps the children in an aws:forecast element. The factory is not namespace-aware by
		// default, so the element is found by its prefixed tag name.
		String xml = "<aws:weather xmlns:aws='http://www.aws.com/aws'><aws:forecast>" + children + "</aws:forecast></aws:weather>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getElementsByTagName("aws:forecast").item(0);
	}

	@Test
	public void forecastDayNeedsTitleTemperaturesAndAnIconName() throws Exception {
		WeatherForecast day = new WeatherForecast();
		assertTrue(day.parseForecastNode(forecast("<aws:title>Monday</aws:title><aws:image>cond007.gif</aws:image>"
				+ "<aws:high units='&amp;deg;F'>75</aws:high><aws:low units='&amp;deg;F'>55</aws:low>")));
		assertEquals("Monday", day.Title);
		assertEquals("75", day.Hi);
		assertEquals("55", day.Lo);
		assertEquals("cond007.gif", day.Image);

		// A day whose icon name has no extension and whose temperatures have no units is refused,
		// and so is a day with no temperatures at all.
		assertFalse(new WeatherForecast().parseForecastNode(forecast("<aws:title>Tuesday</aws:title><aws:image>cond007</aws:image>"
				+ "<aws:high>70</aws:high><aws:low>50</aws:low>")));
		assertFalse(new WeatherForecast().parseForecastNode(forecast("<aws:title>Wednesday</aws:title><aws:image>cond003.gif</aws:image>")));
	}

	@Test
	public void anEditionSavedTwiceLoadsWithEachStorysMedia() throws Exception {
		// Saving the same edition twice must not duplicate its media. The loaded story still has
		// exactly two, with every field of the first read back.
		DB db = new DB(RuntimeEnvironment.getApplication());
		db.saveEEditionToDB(parse(EDITION));
		db.saveEEditionToDB(parse(EDITION));
		EStory story = db.loadEEditionFromDB("P1", "12/15/2026").getSections().get(0).getStoryList().get(0);
		assertEquals(2, story.getMediaList().size());
		EMedia photo = story.getMediaList().get(0);
		assertEquals("M1", photo.getId());
		assertEquals("vote.jpg", photo.getName());
		assertEquals("The vote", photo.getCaption());
		assertEquals("Vote", photo.getTitle());
		assertEquals(1, photo.getRank());
		assertEquals(EMedia.VIDEO, story.getMediaList().get(1).getType());
	}

	@Test
	public void anEditionDocumentBecomesTextByteForByte() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<publication><title>Caf\u00E9</title></publication>")));
		// Each char of the returned string holds one byte of UTF-8. Encoding it as ISO-8859-1
		// recovers those bytes, and decoding them as UTF-8 gives the accented title back.
		String xml = new DB(RuntimeEnvironment.getApplication()).createEEditionStringFromXml(doc);
		assertTrue(new String(xml.getBytes("ISO-8859-1"), "UTF-8").contains("<title>Caf\u00E9</title>"));
	}
}
