package br.com.jalnomex.lyria.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes the XML settings files (cfg/*.xml) as DOM documents.
 */
public class XMLUtils {

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Settings files never need a DTD or external entities.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	public static Document readFile(File file) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(file);
	}

	/**
	 * A null stream (a classpath resource that is not there) throws IOException. The stream is
	 * closed after parsing.
	 */
	public static Document readIS(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		if (is == null) {
			throw new IOException("XML resource not found");
		}
		try {
			return newBuilder().parse(is);
		} finally {
			is.close();
		}
	}

	/**
	 * The settings file cfg/name: the one under the working directory, which the settings screens
	 * save, or else the shipped one on the classpath (null when there is none).
	 */
	public static InputStream openConfig(String name) throws FileNotFoundException {
		File file = new File("cfg", name);
		return file.exists() ? new FileInputStream(file) : XMLUtils.class.getResourceAsStream("/cfg/" + name);
	}

	/**
	 * The root element rootTag is the document's first child, so callers append their sections
	 * with document.getFirstChild().appendChild(..).
	 */
	public static Document createNewDocument(String rootTag) throws ParserConfigurationException {
		Document document = newBuilder().newDocument();
		document.appendChild(document.createElement(rootTag));
		return document;
	}

	/**
	 * Writes the document indented, in UTF-8, creating the parent folder when missing. Write
	 * errors come out as IllegalStateException.
	 */
	public static void writeFile(Document document, File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (TransformerException e) {
			throw new IllegalStateException("Cannot write " + file.getPath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Text of the first tag element under parent, or "" when there is none.
	 */
	public static String getStringFromNode(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		if (list.getLength() == 0) {
			return "";
		}
		String text = list.item(0).getTextContent();
		return text == null ? "" : text;
	}

	/**
	 * Creates &lt;tag&gt;value&lt;/tag&gt;. Note the order: value first, then tag. A null value
	 * gives an empty element.
	 */
	public static Element createStringNodeElement(Document document, String value, String tag) {
		Element element = document.createElement(tag);
		if (value != null) {
			element.appendChild(document.createTextNode(value));
		}
		return element;
	}
}
