/*
 * Stores an e-edition reader's data in a local SQLite database. It keeps a one-row settings table,
 * lists of publishers and publications, and whole cached editions made of sections, pages, stories
 * and media, keyed by publication id and rundate. Each database method opens its own connection
 * and closes it before returning, so calls share no open handle. Failures are logged and
 * swallowed, so callers get partial lists, null or default objects instead of exceptions. Saving
 * an edition first wipes that publication's cached rows, and loading rebuilds the object tree by
 * matching pages to sections by name and stories to pages by id.
 */
package com.ObriLor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

final class DB extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper; onCreate runs only when the database file does not exist yet.
	 */
	private static final int DATEBASE_VER = 1;
	private static final String DATABASE_NAME = "iNewsOnTheGo";
	private Context _context = null;
	
	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATEBASE_VER);
		_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Business ids are TEXT and not declared unique, with PK as the autoincrement surrogate,
		// so duplicate Id rows are possible; the load methods remove duplicates in memory.
		db.execSQL("CREATE TABLE Publishers ([PK] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [Id] TEXT NOT NULL, [Code] TEXT NOT NULL, [Name] TEXT NOT NULL);");
		db.execSQL("CREATE TABLE Publications ([PK] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [Id] TEXT NOT NULL, [PublisherId] TEXT NOT NULL, [Name] TEXT NOT NULL, [Latest] TEXT NOT NULL, [BreakingNews] BIT NOT NULL);");
		db.execSQL("CREATE TABLE Sections ([PK] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [Name] TEXT NOT NULL, [Alt] TEXT NOT NULL, [PublicationId] TEXT NOT NULL, [Date] TEXT NOT NULL);");
		db.execSQL("CREATE TABLE Pages ([PK] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [Id] TEXT NOT NULL, [Sec] TEXT NOT NULL, [Num] INTEGER NOT NULL, [FullSize] BIT NOT NULL, [PubId] TEXT NOT NULL, [Date] TEXT NOT NULL);");
		db.execSQL("CREATE TABLE Stories ([PK] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [Id] TEXT NOT NULL, [Title] TEXT NOT NULL, [Body] TEXT NOT NULL, [PageId] TEXT NOT NULL, [PubId] TEXT NOT NULL, [Date] TEXT NOT NULL, [Rank] INTEGER NOT NULL, [Breaking] BIT NOT NULL, [LastUpdate] TEXT NOT NULL)");
		db.execSQL("CREATE TABLE Links ([PK] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [StoryId] TEXT NOT NULL, [PageId] TEXT NOT NULL, [X] INTEGER NOT NULL, [Y] INTEGER NOT NULL, [W] INTEGER NOT NULL, [H] INTEGER NOT NULL, [Target] TEXT NOT NULL, [Type] INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE Media ([PK] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [StoryId] TEXT NOT NULL, [MediaId] TEXT NOT NULL, [Rank] INTEGER NOT NULL, [Type] INTEGER NOT NULL, [Title] TEXT NOT NULL, [Caption] TEXT NOT NULL, [Name] TEXT NOT NULL)");
		// Settings is meant to hold a single row; it is seeded with an empty zip code so that
		// updateSettings' UPDATE without WHERE has a row to change.
		db.execSQL("CREATE TABLE Settings ([PK] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, [ZipCode] TEXT NOT NULL);");
		db.execSQL("INSERT INTO Settings ([ZipCode]) values ('');");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns the zip code from the first Settings row. If the table is empty it re-inserts the
	 * seed row and returns the INewsSettings defaults. It needs a writable handle because of that
	 * insert.
	 */
	public INewsSettings loadSettings() {
		INewsSettings set = new INewsSettings();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		String [] cols = new String [] { "[ZipCode]" };
		
		try {
			cursor = db.query("Settings", cols, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				set.setZipCode(cursor.getString(0));
			}
			else {
				db.execSQL("INSERT INTO Settings ([ZipCode]) values ('');");
			}
		}
		catch (Exception exp) {
			Log.e("DB:loadSettings", exp.getMessage());
		}
		finally {
		    if (cursor != null)
		    	cursor.close();
		    db.close();
		}
		
		return set;
	}
	
	public void updateSettings(String zipcode) {
		SQLiteDatabase db = getWritableDatabase();
		
		try {
			// With no WHERE clause every row is updated. If no row exists nothing is stored until
			// loadSettings inserts the seed row again.
			SQLiteStatement sql = db.compileStatement("UPDATE Settings set [ZipCode] = ?;");
			sql.bindString(1, zipcode);
			sql.execute();
		}
		catch (Exception exp) {
			Log.e("DB:loadSettings", exp.getMessage());
		}
		finally {
		    db.close();
		}
	}
	
	/**
	 * Returns publishers in cursor order. On a query error it returns whatever was collected
	 * before the failure.
	 */
	public ArrayList<PublisherInfo> loadPublishers() {
		ArrayList<PublisherInfo> publishers = new ArrayList<PublisherInfo>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
	    String[] cols = new String[] {"[Id]", "[Name]", "[Code]" };

	    try {
		    cursor = db.query("Publishers", cols, null, null, null, null, null);
		    if (cursor.moveToFirst()) {
		    	do {
			    	PublisherInfo pi = new PublisherInfo();
			    	
			    	pi.Id = cursor.getString(0);
			    	pi.Name = cursor.getString(1);
			    	pi.Code = cursor.getString(2);
			    	
			    	// Id is not unique in the table, so only the first row per Id is kept; rows
			    	// with Ids A, B, A give the list A, B. The linear scan makes this quadratic in
			    	// row count.
			    	boolean bFound = false;
			    	for (PublisherInfo rr : publishers) {
			    		if (rr.Id.equals(pi.Id)) {
			    			bFound = true;
			    			break;
			    		}
			    	}
			    	if (!bFound) {
			    		publishers.add(pi);
			    	}
		    	} while(cursor.moveToNext());
		    }
	    }
	    catch (Exception exp) {
	    	Log.e("DB:loadPublishers", exp.getMessage());
	    }
	    finally {
		    if (cursor != null)
		    	cursor.close();
		    db.close();
	    }
	    
	    return publishers;
	}
	
	public void insertPublisher(PublisherInfo pub) {
		SQLiteDatabase db = getWritableDatabase();
		// bindString rejects null, so Id, Code and Name must all be non-null; binding happens
		// before the try, so a null propagates to the caller.
		SQLiteStatement sql = db.compileStatement("INSERT INTO Publishers ([Id], [Code], [Name]) values (?, ?, ?);");
		sql.bindString(1, pub.Id);
		sql.bindString(2, pub.Code);
		sql.bindString(3, pub.Name);
		
		try {
			sql.execute();
		}
		catch (Exception exp) {
			Log.e("DB:insertPublisher", exp.getMessage());
		}
		finally {
			db.close();
		}
	}
	
	public void deletePublisher(String pubid) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every row with this Id, duplicates included. Publications under this publisher
		// are left alone; deletePublicationByPublisher handles them.
		SQLiteStatement sql = db.compileStatement("DELETE FROM Publishers WHERE [Id] = ?;");
		sql.bindString(1, pubid);
		
		try {
			sql.execute();
		}
		catch (Exception exp) {
			Log.e("DB:deletePublisher", exp.getMessage());
		}
		finally {
			db.close();
		}
	}
	
	public ArrayList<PublicationInfo> loadPublications() {
		ArrayList<PublicationInfo> publications = new ArrayList<PublicationInfo>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
	    Date dt;
	    // Latest is written as MM-dd-yyyy by insertPublication, but saveEEditionToDB and
	    // updatePublicationRundate store the raw rundate string, so a slash form is also accepted.
	    SimpleDateFormat dtFormat = new SimpleDateFormat("MM-dd-yyyy");
	    SimpleDateFormat dtServerFormat = new SimpleDateFormat("MM/dd/yyyy");
	    String[] cols = new String[] {"[Id]", "[PublisherId]", "[Name]", "[Latest]" };

	    try {
		    cursor = db.query("Publications", cols, null, null, null, null, null);
		    if (cursor.moveToFirst()) {
		    	do {
			    	PublicationInfo pi = new PublicationInfo();
			    	
			    	pi.Id = cursor.getString(0);
			    	pi.PublisherId = cursor.getString(1);
			    	pi.Name = cursor.getString(2);

			    	// Tries the dash pattern first and falls back to slashes. If both fail, the
			    	// fallback's ParseException reaches the outer catch and ends the whole loop,
			    	// so only earlier publications are returned.
			    	try {
				    	dt = dtFormat.parse(cursor.getString(3));
				    	pi.LatestRundate = dt;
			    	}
			    	catch (Exception exp) {
				    	dt = dtServerFormat.parse(cursor.getString(3));
				    	pi.LatestRundate = dt;
			    	}

			    	// Removes duplicate Ids the same way loadPublishers does, keeping the first
			    	// row.
			    	boolean bFound = false;
			    	for (PublicationInfo pp : publications) {
			    		if (pp.Id.equals(pi.Id)) {
			    			bFound = true;
			    			break;
			    		}
			    	}
			    	if (!bFound) {
			    		publications.add(pi);
			    	}
		    	} while(cursor.moveToNext());
		    }
	    }
	    catch (Exception exp) {
	    	Log.e("DB:loadPublications", exp.getMessage());
	    }
	    finally {
		    if (cursor != null)
		    	cursor.close();
		    db.close();
	    }

	    return publications;
	}

	public void deletePublication(String publicationId) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement sql = db.compileStatement("DELETE FROM Publications WHERE [Id] = ?;");
		sql.bindString(1, publicationId);
		
		try {
			sql.execute();
		}
		catch (Exception exp) {
			Log.e("DB:deletePublication", exp.getMessage());
		}
		finally {
			db.close();
		}
	}
	
	public void deletePublicationByPublisher(String pubId) {
		SQLiteDatabase db = getWritableDatabase();
		// Deletes all publications of one publisher; the cached sections, pages and stories of
		// those publications stay in their tables.
		SQLiteStatement sql = db.compileStatement("DELETE FROM Publications WHERE [PublisherId] = ?;");
		sql.bindString(1, pubId);
		
		try {
			sql.execute();
		}
		catch (Exception exp) {
			Log.e("deletePublicationByPublisher", exp.getMessage());
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * LatestRundate must be non-null because SimpleDateFormat.format is called outside the try.
	 * BreakingNews is always stored as 0.
	 */
	public void insertPublication(PublicationInfo pub) {
	    SimpleDateFormat dtFormat = new SimpleDateFormat("MM-dd-yyyy");
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement sql = db.compileStatement("INSERT INTO Publications ([Id], [PublisherId], [Name], [Latest], [BreakingNews]) values (?, ?, ?, ?, ?);");
		sql.bindString(1, pub.Id);
		sql.bindString(2, pub.PublisherId);
		sql.bindString(3, pub.Name);
		sql.bindString(4, dtFormat.format(pub.LatestRundate));
		sql.bindLong(5, 0);
		
		try {
			sql.execute(); 
		}
		catch (Exception exp) {
			Log.e("DB:insertPublication", exp.getMessage());
		}
		finally {
			db.close();
		}
	}

	/**
	 * Builds the edition in three dependent passes: sections first, then pages attached to
	 * sections by name, then stories attached through the page map. Returns null when no story was
	 * attached.
	 */
	public EEdition loadEEditionFromDB(String pubId, String rundate) {
		EEdition ee = new EEdition(pubId, rundate);
		HashMap<String, EPage> pgs = new HashMap<String, EPage>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		Cursor cursorMedia = null;
		String [] cols;
		String [] whereArgs;
		String where = "";
		String whereStoryId = "[StoryId] = ?";
		int storyCount = 0;
		
		try {
			// load sections
			cols = new String [] { "[Name]", "[Alt]" };
			// The same pubId/rundate argument pair serves the sections, pages and stories queries.
			whereArgs = new String [] { pubId, rundate };
			try {
				where = "[PublicationId] = ? AND [Date] = ?";
				cursor = db.query("Sections", cols, where, whereArgs, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						ESection es = new ESection(cursor.getString(0), cursor.getString(1));
						ee.addSection(es);
					} while (cursor.moveToNext());
				}
			}
			catch (Exception exp) {
				Log.e("db:loadEEditionFromDB_sections", exp.toString());
			}
			finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			// load pages for this ee
			try {
				// Unbracketed column names are equivalent in SQLite to the bracketed forms used
				// elsewhere.
				cols = new String [] { "Id", "Sec", "Num" };
				where = "[PubId] = ? AND [Date] = ?";
				cursor = db.query("Pages", cols, where, whereArgs, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						EPage pg = new EPage(cursor.getString(0), 
																cursor.getString(1), 
																(int)cursor.getLong(2));
						// A page whose section name matches no loaded section is skipped and left
						// out of pgs, so its stories are later skipped as well.
						ESection es = ee.findSectionByName(pg.getSection());
						if (es != null) {
							es.addPage(pg);
							pgs.put(pg.getId(), pg);
						}
					} while (cursor.moveToNext());
				}
			}
			catch (Exception ex) {
				String errMsg = ex.getMessage();
				if (errMsg == null) errMsg = "Unknown Error";
				Log.e("db:loadEEditionFromDB_stories", errMsg);
			}
			finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			try {
				cols = new String [] { "[Id]", "[Title]", "[Body]", "[PageId]", "[Breaking]", "[Rank]" };
				// Reuses the where clause set for the pages query, so the pages pass must come
				// before this one.
				cursor = db.query("Stories", cols, where, whereArgs, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						String pageId = cursor.getString(3);
						if (pgs.containsKey(pageId)) {
							EPage pg = pgs.get(pageId);
							ESection es = ee.findSectionByName(pg.getSection());
							if (es != null) {
								EStory sty = new EStory(cursor.getString(0), pageId);
								sty.setTitle(cursor.getString(1));
								sty.setBody(cursor.getString(2));
								// Breaking is written as the string "1" or "0" by
								// saveEEditionToDB, so only "1" means breaking.
								sty.setBreaking(cursor.getString(4).equals("1"));
								// load media
								try {
									// Overwriting whereArgs here is harmless because the stories
									// query has already been run with its own arguments.
									whereArgs = new String[]{sty.getId()};
									cols = new String [] { "[MediaId]", "[Name]", "[Caption]", "[Title]", "[Rank]", "[Type]" };
									cursorMedia = db.query("Media", cols, whereStoryId, whereArgs, null, null, null);
									if (cursorMedia.moveToFirst()) {
										do {
											EMedia m = new EMedia(cursorMedia.getString(0),
																												cursorMedia.getString(1),
																												cursorMedia.getString(2),
																												cursorMedia.getString(3),
																												(int)cursorMedia.getLong(4),
																												(int)cursorMedia.getLong(5));
											sty.addMedia(m);
										} while (cursorMedia.moveToNext());
									}
								}
								catch (Exception exp) {
									String errMsg = exp.getMessage();
									if (errMsg == null) errMsg = "Unknown Error";
									Log.e("db:loadEEditionFromDB_media", errMsg);
								}
								finally {
									if (cursorMedia != null) {
										cursorMedia.close();
										cursorMedia = null;
									}
								}
								// The story is still added when its media query fails; it simply
								// has no media.
								es.addStory(sty);
								storyCount++;
							}
						}
					} while (cursor.moveToNext());
				}
			}
			catch (Exception ex) {
				String errMsg = ex.getMessage();
				if (errMsg == null) errMsg = "Unknown Error";
				Log.e("db:loadEEditionFromDB_stories", errMsg);
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		finally {
			db.close();
		}
		
		// Sections and pages alone do not count as a cached edition; callers must treat null as
		// not stored.
		if (storyCount == 0) ee = null; // got nothing return null
		return ee;
	}
	
	/**
	 * Keeps one cached edition per publication: deletes filter by publication id only, not
	 * rundate, so any older edition of the same publication is replaced.
	 */
	public void saveEEditionToDB(EEdition ee) {
		SQLiteDatabase db = getWritableDatabase();
		String pubId = ee.getId();
		String [] whereArgs = { pubId };

		try {
			// blast out the old data
			db.delete("Media", "[StoryId] IN (SELECT [Id] FROM Stories WHERE [PubId] = ?)", whereArgs);
			db.delete("Stories", "[PubId] = ?", whereArgs);
			db.delete("Pages", "[PubId] = ?", whereArgs);
			db.delete("Sections", "[PublicationId] = ?", whereArgs);
		}
		catch (Exception exp) {
			// If clearing fails, nothing is inserted and Latest is not updated.
			Log.e("DB:saveEEditionToDB_delete", exp.getMessage());
			db.close();
			return;
		}
		for (ESection sec : ee.getSections()) {
			ContentValues v = new ContentValues();
			v.put("Name", sec.getName());
			v.put("Alt", sec.getAltName());
			v.put("PublicationId", pubId);
			v.put("Date", ee.getRundate());
			try {
				// SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so a
				// failed section insert is usually not logged; the Pages and Media inserts use
				// insertOrThrow, so their failures reach the catch.
				db.insert("Sections", "[Name], [Alt], [PublicationId], [Date]",v);
			}
			catch (Exception exp) {
				Log.e("DB:saveEEditionToDB", exp.getMessage());
			}
			for (EPage pg : sec.getPageList()) {
				v = new ContentValues();
				v.put("Id", pg.getId());
				v.put("Sec", pg.getSection());
				v.put("Num", pg.getPage());
				v.put("PubId", pubId);
				v.put("Date", ee.getRundate());
				// FullSize is always saved as 0.
				v.put("FullSize", "0");
				try {
					db.insertOrThrow("Pages", "[Id], [Sec], [Num], [PubId], [Date], [FullSize]", v);
				}
				catch (Exception exp) {
					Log.e("DB:saveEEditionToDB", exp.toString());
				}
			}
			for (EStory sty : sec.getStoryList()) {
				v = new ContentValues();
				v.put("Id", sty.getId());
				v.put("Title", sty.getTitle());
				v.put("Body", sty.getBody());
				v.put("PageId", sty.getPageId());
				v.put("PubId", pubId);
				v.put("Date", ee.getRundate());
				v.put("Rank", sty.getRank());
				// Stored as "1" or "0", the only form loadEEditionFromDB reads back as breaking.
				v.put("Breaking", sty.isBreaking() ? "1" : "0");
				v.put("LastUpdate", sty.getLastUpdate());
				try {
					db.insert("Stories", "[Id], [Title], [Body], [PageId], [PubId], [Date], [Rank], [Breaking], [LastUpdate]", v);
					// save media 
					for (EMedia media : sty.getMediaList()) {
						ContentValues vMedia = new ContentValues();
						vMedia.put("StoryId", sty.getId());
						vMedia.put("MediaId", media.getId());
						vMedia.put("Rank", media.getRank());
						vMedia.put("Type", media.getType());
						vMedia.put("Title", media.getTitle());
						vMedia.put("Caption", media.getCaption());
						vMedia.put("Name", media.getName());
						try {
							db.insertOrThrow("Media", "[StoryId], [MediaId], [Rank], [Type], [Title], [Caption], [Name]", vMedia);
						} catch (Exception exp) {
							Log.e("DB:saveEEditionToDB", exp.getMessage());
						}
					}
				}
				catch (Exception exp) {
						Log.e("DB:saveEEditionToDB", exp.getMessage());
				}
			}
		}

		// Latest gets the edition rundate unchanged; it must be in MM-dd-yyyy or MM/dd/yyyy form,
		// or loadPublications stops at this publication.
		ContentValues v = new ContentValues();
		v.put("Latest", ee.getRundate());
		try {
			db.update("Publications", v, "[Id] = ?", new String [] { pubId });
		}
		catch (Exception exp) {
				Log.e("DB:saveEEditionToDB_update", exp.getMessage());
		}
		
		db.close();
	}

	/**
	 * Returns only id, title and body of the first matching story, without media or page, or null
	 * if no row matches or the query fails.
	 */
	public EStory loadStory(String storyId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		String [] cols = { "Id", "Title", "Body" };
		String [] whereArgs = new String [] { storyId };
		EStory s = null;
		
		try {
			String where = "[Id] = ?";
			cursor = db.query("Stories", cols, where, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				s = new EStory(cursor.getString(0), cursor.getString(1), cursor.getString(2));
			}
		}
		catch (Exception exp) {
			Log.e("DB:loadStory", exp.toString());
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		db.close();
		return s;
	}
	
	/**
	 * Writes the document's root element as indented UTF-8 XML with a declaration and returns it
	 * as a string. Returns an empty string when the transformer cannot be built or the transform
	 * fails.
	 */
	public String createEEditionStringFromXml(Document doc) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Properties outFormat = new Properties();
		outFormat.setProperty( OutputKeys.INDENT, "yes" );
		outFormat.setProperty( OutputKeys.METHOD, "xml" );
		outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
		outFormat.setProperty( OutputKeys.VERSION, "1.0" );
		outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
		transformer.setOutputProperties( outFormat );
        			
		DOMSource domSource = new DOMSource(doc.getDocumentElement());
		OutputStream output = new StringOutputStream();
        			
		StreamResult result = new StreamResult(  output );
		transformer.transform(domSource, result);
        			
		return output.toString();
		} catch (TransformerConfigurationException e) {
			Log.d("saveEEditionXmlToDisk","Exception: "+e);
		} catch (TransformerException e) {
			Log.d("saveEEditionXmlToDisk","Exception: "+e);
		}
		return "";
	}
	
	/**
	 * Stores rundate unchanged, so it is subject to the same two-format rule that loadPublications
	 * applies when reading Latest.
	 */
	public void updatePublicationRundate(String publicationId, String rundate) {
	    SQLiteDatabase db = getWritableDatabase();
	    ContentValues values = new ContentValues();
		
		try {
			values.put("Latest", rundate);
			db.update("Publications", values, "[Id] = ?", new String[] { publicationId });
		} catch (Exception exp) {
			Log.e("DB:updatePublicationRundate", exp.getMessage());
		}
		db.close();
	}
}
