/*
 * Reads the language and country from a class-path XML resource, builds a Locale and loads the
 * "MessagesBundle" resource bundle for it. loadLanguage must run before getLocale or getString,
 * since both static fields are null until then.
 */
package br.com.jalnomex.lyria.config;

import br.com.jalnomex.lyria.utils.XMLUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LyriaLanguage {
	private static String country;
	private static String language;
	private static Locale currentLocale;
	private static ResourceBundle messages;
	
	public static void loadLanguage() throws ParserConfigurationException, SAXException, IOException {
		Document document = XMLUtils.readIS(LyriaLanguage.class.getResourceAsStream("/cfg/lyria-language.xml"));
		NodeList configs = document.getElementsByTagName("lang-config");
		// Each "lang-config" element overwrites the previous values, so the last one wins. With
		// none, both values stay null and the Locale constructor throws NullPointerException.
		for(int i=0;i<configs.getLength();i++) {
			Node node = configs.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)node;
				language = XMLUtils.getStringFromNode(e, "language");
				country = XMLUtils.getStringFromNode(e, "country");
			}
		}
		currentLocale = new Locale(language, country);
		messages = ResourceBundle.getBundle("MessagesBundle", currentLocale);
	}
	
	public static Locale getLocale() {
		return currentLocale;
	}
	
	public static String getString(String key){
		// ResourceBundle.getString throws MissingResourceException for an unknown key.
		String value = messages.getString(key);
		return value == null ? "" : value;
	}
}
