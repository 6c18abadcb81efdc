/*
 * Builds a settings document in memory, writes it to a file inside a folder that does not exist
 * yet, and reads it back. It checks that the values survive, including an ampersand, that an
 * absent tag reads as an empty string, and that a null resource stream fails with IOException.
 */
package br.com.jalnomex.lyria.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLUtilsTest {

	@Test
	void settingsFileWrittenLikeTheDbConfigReadsBack(@TempDir File dir) throws Exception {
		// the shape LyriaDBConfig.saveConfig builds: value first, then tag
		Document document = XMLUtils.createNewDocument("lyria-db");
		Element dbConfig = document.createElement("db-config");
		dbConfig.appendChild(XMLUtils.createStringNodeElement(document, "2", "db-type"));
		dbConfig.appendChild(XMLUtils.createStringNodeElement(document, "ana & bia", "username"));
		document.getFirstChild().appendChild(dbConfig);
		// The cfg folder is not created here, so writeFile has to make the parent folder.
		File file = new File(dir, "cfg/lyria-db.xml");
		XMLUtils.writeFile(document, file);

		Element read = (Element) XMLUtils.readFile(file).getElementsByTagName("db-config").item(0);
		assertEquals("2", XMLUtils.getStringFromNode(read, "db-type"));
		// The ampersand has to be escaped on write and restored on read for the text to come back
		// unchanged.
		assertEquals("ana & bia", XMLUtils.getStringFromNode(read, "username"));
		// jdbc-url was never written, and looking it up gives an empty string, not null.
		assertEquals("", XMLUtils.getStringFromNode(read, "jdbc-url"));
		// a missing classpath resource is an error, not an empty document
		assertThrows(IOException.class, () -> XMLUtils.readIS(getClass().getResourceAsStream("/cfg/absent.xml")));
	}
}
