/*
 * Reads and writes database connection settings in cfg/lyria-db.xml, resolved against the working
 * directory. The two loaders read different sections, "db-config" and "db-workflow-config",
 * through one shared builder. saveConfig writes the instance back as the "db-config" section only.
 * All string setters trim their argument, so passing null throws NullPointerException.
 */
package br.com.jalnomex.lyria.config;

import br.com.jalnomex.lyria.utils.XMLUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LyriaDBConfig {
	private int dbType;
	private String dbUsername;
	private String dbPassword;
	private String dbJDBCDriver;
	private String dbJDBCUrl;
	
	/**
	 * Instances come only from the loaders, and saveConfig is called on one of them.
	 */
	private LyriaDBConfig() { }
	
	public static LyriaDBConfig loadDBConfig() throws ParserConfigurationException, SAXException, IOException {
		Document document = XMLUtils.readFile(new File("cfg/lyria-db.xml"));
		String tag = "db-config";
		return loadGeneralDBConfig(document, tag);
	}
	
	public static LyriaDBConfig loadWorkflowDBConfig() throws ParserConfigurationException, SAXException, IOException {
		Document document = XMLUtils.readFile(new File("cfg/lyria-db.xml"));
		String tag = "db-workflow-config";
		return loadGeneralDBConfig(document, tag);
	}
	
	/**
	 * The first element with the tag wins and later ones are ignored. With none, an empty instance
	 * is returned, with dbType 0 and null strings. A db-type that is not an integer throws
	 * NumberFormatException.
	 */
	private static LyriaDBConfig loadGeneralDBConfig(Document document, String tag){
		NodeList configs = document.getElementsByTagName(tag);
		for(int i=0;i<configs.getLength();i++) {
			Node node = configs.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)node;
				int type = Integer.parseInt(XMLUtils.getStringFromNode(e, "db-type"));
				LyriaDBConfig lyriaDBConfig = new LyriaDBConfig();
				lyriaDBConfig.setDBType(type);
				lyriaDBConfig.setDBUsername(XMLUtils.getStringFromNode(e, "username"));
				lyriaDBConfig.setDBPassword(XMLUtils.getStringFromNode(e, "password"));
				lyriaDBConfig.setJDBCDriver(XMLUtils.getStringFromNode(e, "jdbc-drv"));
				lyriaDBConfig.setJDBCUrl(XMLUtils.getStringFromNode(e, "jdbc-url"));
				return lyriaDBConfig;
			}
		}
		
		return new LyriaDBConfig();
	}
	
	/**
	 * If reading fails for any reason, such as a missing or malformed file, a fresh document with
	 * root "lyria-db" is used, so no other sections survive in that case.
	 */
	public void saveConfig() throws ParserConfigurationException {
		// The existing file is reused so that other sections are kept; its db-config section is replaced.
		Document document;
		try {
			document = XMLUtils.readFile(new File("cfg/lyria-db.xml"));
			NodeList oldConfigs = document.getElementsByTagName("db-config");
			// getElementsByTagName returns a live list, so removing from the end keeps the
			// remaining indexes valid; removing from the front would skip nodes.
			for(int i=oldConfigs.getLength()-1;i>=0;i--) {
				Node old = oldConfigs.item(i);
				old.getParentNode().removeChild(old);
			}
		} catch (Exception e) {
			document = XMLUtils.createNewDocument("lyria-db");
		}
		Element dbConfig = document.createElement("db-config");
		// The type is written as its decimal text, so 2 becomes "2".
		Element dbtype = XMLUtils.createStringNodeElement(document, getDBType()+"", "db-type");
		Element username = XMLUtils.createStringNodeElement(document, getDBUsername(), "username");
		Element password = XMLUtils.createStringNodeElement(document, getDBPassword(), "password");
		Element jdbcDrv = XMLUtils.createStringNodeElement(document, getJDBCDriver(), "jdbc-drv");
		Element jdbcUrl = XMLUtils.createStringNodeElement(document, getJDBCUrl(), "jdbc-url");
		dbConfig.appendChild(dbtype);
		dbConfig.appendChild(username);
		dbConfig.appendChild(password);
		dbConfig.appendChild(jdbcDrv);
		dbConfig.appendChild(jdbcUrl);
		// The new section is appended after any other sections left under the root.
		document.getDocumentElement().appendChild(dbConfig);
		XMLUtils.writeFile(document, new File("cfg/lyria-db.xml"));
	}

	public void setDBType(int type) {
		this.dbType = type;
	}

	public int getDBType() {
		return dbType;
	}

	public void setDBUsername(String username) {
		// Trimming means a saved value never keeps surrounding whitespace; a null argument throws
		// NullPointerException.
		this.dbUsername = username.trim();
	}

	public String getDBUsername() {
		return dbUsername;
	}

	public void setDBPassword(String password) {
		this.dbPassword = password.trim();
	}

	public String getDBPassword() {
		return dbPassword;
	}

	public void setJDBCDriver(String driver) {
		this.dbJDBCDriver = driver.trim();
	}

	public String getJDBCDriver() {
		return dbJDBCDriver;
	}

	public void setJDBCUrl(String url) {
		this.dbJDBCUrl = url.trim();
	}

	public String getJDBCUrl() {
		return dbJDBCUrl;
	}

}
