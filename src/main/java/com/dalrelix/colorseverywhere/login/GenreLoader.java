/*
 * Builds the app's genre list once per process from raw XML resources and works out the user's
 * country. The first getInstance call stores the context, checks the country reported by
 * CountryManager against a fixed code list (falling back to "us"), then parses the genre XML into
 * the shared static genres list with a "TOP 100" entry placed first. For codes other than "us" it
 * also finds a country name in a second XML resource and stores it lowercased without spaces. A
 * helper reads static int fields by name through reflection, and saveGenres writes the list to a
 * file with Java serialization.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.Context;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.model.CountryManager;
import com.dalrelix.colorseverywhere.model.Genre;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GenreLoader  {

	private static final String CC = "us";
	private static final String COUNTRY = "usa";
	private static GenreLoader instance = null;
	/**
	 * Shared by every caller and filled only by loadGenres; nothing in this class clears it.
	 */
	private static ArrayList<Genre> genres = new ArrayList<>();
	private static String countryName = COUNTRY;
	/**
	 * Starts as "us" and is overwritten only by detectCountry when a code passes validation.
	 */
	public static String countryCode = CC;
    private static Context appContext;


	/**
	 * Not synchronized, so the null check is not atomic across threads. Only the first call's
	 * context is kept. detectCountry must run before loadGenres because loadGenres branches on
	 * countryCode.
	 */
	public static GenreLoader getInstance(Context context) {
		if (instance == null) {
			appContext = context;
			instance = new GenreLoader();
            detectCountry();
			loadGenres();
		}
		return instance;
	}

    private static void detectCountry() {
        try {
            // This local shadows the static field until it is copied back. If getCountry returns
            // null, equalsIgnoreCase throws, the catch logs it, and the static stays "us".
            String countryCode = CountryManager.getInstance().getCountry();

            String[] validCountries = {"ar", "au", "at", "be", "bo", "bn", "br", "bg", "kh", "cr", "cy", "cz", "dk", "do", "ec", "sv", "ee", "fr", "fi", "de", "gr", "hn", "hk", "hu", "ie", "it", "lv", "lt", "lu", "nl", "nz", "ni", "no", "pa", "py", "pe", "pl", "ph", "pt", "ro", "sg", "sk", "si", "es", "lk", "se", "ch", "tw", "th", "us", "ve", "vn", "gb", "gp", "mx", "gt", "il", "us"};

            boolean isValid = false;
            for (int i = 0; i < validCountries.length; i++) {
                // The match ignores case but the original casing is kept, so "FR" is accepted and
                // stored as "FR", and later comparisons in loadGenres use exact equality.
                if (countryCode.equalsIgnoreCase(validCountries[i])) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                countryCode = CC;
            }

            GenreLoader.countryCode = countryCode;
        }
        catch (Exception e){
            ErrorLogger.log(e);
        }


    }

	private static synchronized void loadGenres() {
		try {
			// Only non-"us" codes read the country XML. The first country element whose code
			// equals countryCode supplies the name, so "New Zealand" would become "newzealand".
			if (!countryCode.equals("us")) {
                BufferedReader br = new BufferedReader(new InputStreamReader(appContext.getResources().openRawResource(R.raw.xmlfile)));
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    br.close();
                }

                String xml = sb.toString();

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml.toString()));
                Document doc1 = builder.parse(is);
                NodeList nList = doc1.getElementsByTagName("country");
                for (int k = 0; k < nList.getLength(); k++) {
                    Node nNode = nList.item(k);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        Element c =(Element)eElement.getElementsByTagName("code").item(0);
                        // Each country element needs code and name children with text; otherwise a
                        // null access throws and the outer catch ends the whole load, skipping the
                        // genre parse.
                        String countryCode = c.getChildNodes().item(0).getNodeValue().trim();
                        Element n =(Element)eElement.getElementsByTagName("name").item(0);
                        String countryName = n.getChildNodes().item(0).getNodeValue().trim();

                        if (countryCode.equals(GenreLoader.countryCode)) {
                            GenreLoader.countryName = countryName.toLowerCase().replace(" ", "");
                            break;
                        }
                    }
                }
			}

            // The genre list is read from the same raw resource whatever the country. Lines are
            // joined with no separator, so text split across lines loses its break.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(appContext.getResources().openRawResource(R.raw.usa)));
            StringBuilder text = new StringBuilder();
            String line;
            text.toString();
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    text.append(line);
                }
            } finally {
                bufferedReader.close();
            }

            String s = text.toString();

            // Mask apostrophe entities and bare ampersands so the parser accepts the file.
            try {
                // replaceAll takes a regex, but neither this pattern nor the next contains special
                // characters, so both match literally.
                s = s.replaceAll("&#39;", "@g@");
            } catch (Exception e){

            }
            // This must run after the apostrophe mask. Otherwise "&#39;" would become "@gg@#39;"
            // and be restored as "&#39;" instead of an apostrophe.
            try {
                s = s.replaceAll("&", "@gg@");
            } catch (Exception e){

            }

            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            DocumentBuilder b = f.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(s.toString()));
            Document doc = b.parse(is);
            // Each Genre element needs name and id children with text. A missing one throws, and
            // the outer catch ends parsing, leaving the genres added so far and no "TOP 100"
            // entry.
            NodeList nList = doc.getElementsByTagName("Genre");
            for (int j = 0; j < nList.getLength(); j++) {
                Node nNode = nList.item(j);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    Element n =(Element)eElement.getElementsByTagName("name").item(0);
                    String genreName = n.getChildNodes().item(0).getNodeValue().trim();
                    Element i =(Element)eElement.getElementsByTagName("id").item(0);
                    String genreId= i.getChildNodes().item(0).getNodeValue().trim();

                    try {
                        // Restores the masks. For example, a bare "R&B" became "R@gg@B" before
                        // parsing and returns here as "R&B".
                        genreName = genreName.replaceAll("@g@", "'");
                    } catch (Exception e){

                    }
                    try {
                        genreName = genreName.replaceAll("@gg@", "&");
                    } catch (Exception e){

                    }

                    genres.add(new Genre(genreId, genreName));
                }

            }

            // Top 100 entry always comes first.
            genres.add(0, new Genre("222222", "TOP 100"));
		}
		catch (Exception e){

        }
	}

	/**
	 * Looks up a declared field of class1 by name and reads it as an int. For a static field the
	 * object argument to getInt is ignored. A missing, non-int or inaccessible field makes it
	 * return -1.
	 */
	public static int getStaticIntField(String intName, Context context, Class<?> class1) {
		try {
			Field field = class1.getDeclaredField(intName);
			return field.getInt(field);
		} catch (Exception e) {
			return -1;
		}
	}


	// genres object
	private synchronized void saveGenres() {
		try {
			// The path comes from StoragePaths.genresFile. Any exception in this method is caught
			// and ignored, so a failed save gives no sign to the caller.
			File saved = new File(StoragePaths.genresFile);
			if (saved.exists() == false) {
				saved.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(saved);
			BufferedOutputStream buffer = new BufferedOutputStream(fos);
			ObjectOutput objOut = new ObjectOutputStream(buffer);
			try {
				// Writes the whole static list as one object. Java serialization throws
				// NotSerializableException if any element is not serializable, and the outer catch
				// drops it.
				objOut.writeObject(genres);
				objOut.flush();
			} finally {
				objOut.close();
			}
		} catch (Exception e) {
		}
	}




}
