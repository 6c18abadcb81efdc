/*
 * Holds, in a single enum instance, a map from user name to a list of path strings. The map is
 * loaded from cfg/lyria-training.xml when the instance is first used, and save writes all of it
 * back. The file is read as a masterList of user elements, each with a name and a urlList whose
 * child elements hold one path each. add saves at once; clear and entries created by getDicomList
 * reach the file only at the next save. Parse and write errors are logged, not thrown.
 */
package br.com.jalnomex.lyria.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public enum TrainingConfigUtils {
    INSTANCE;
    private Map<String, List<String>> trainingMap = new HashMap<String, List<String>>();
    private File xmlFile = new File("cfg/lyria-training.xml");

    TrainingConfigUtils() {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            // do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            dBuilder = dbFactory.newDocumentBuilder();
            // dBuilder is assigned before parsing, so save() can still run when the file is
            // missing or unreadable. Errors are logged.
            doc = dBuilder.parse(xmlFile);

            doc.getDocumentElement().normalize();
            // Only the first masterList is read, and each user is expected to contain name and
            // urlList elements.
            e = (Element) doc.getElementsByTagName("masterList").item(0);

            NodeList nItem = e.getElementsByTagName("user");
            for (int i1 = 0; i1 < nItem.getLength(); i1++) {
                Element ele = (Element) nItem.item(i1);
                String name = ele.getElementsByTagName("name").item(0).getTextContent();

                // A user name that appears more than once gets its paths merged into one list in
                // file order, duplicates included.
                if (!trainingMap.containsKey(name)) {
                    trainingMap.put(name, new ArrayList<String>());
                }


                // Get the all url elements in an array.
                NodeList nUrl = ele.getElementsByTagName("urlList").item(0).getChildNodes();
                for (int j = 0; j < nUrl.getLength(); j++) {
                    // Only element children count, so whitespace text between url elements is
                    // skipped.
                    if (nUrl.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        trainingMap.get(name).add(nUrl.item(j).getTextContent());
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            Logger.getLogger(TrainingConfigUtils.class.getName()).log(Level.SEVERE, null, e);
        } catch (SAXException e) {
            Logger.getLogger(TrainingConfigUtils.class.getName()).log(Level.SEVERE, null, e);
        } catch (IOException ex) {
            Logger.getLogger(TrainingConfigUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the map's own list, so a caller's changes reach the next save; an unknown user gets
     * a new empty entry that is saved too.
     */
    public List<String> getDicomList(String user) {
        if (!trainingMap.containsKey(user)) {
            trainingMap.put(user, new ArrayList<String>());
        }
        return trainingMap.get(user);
    }

    public void add(String user, String path) {
        if (!trainingMap.containsKey(user)) {
            trainingMap.put(user, new ArrayList<String>());
        }
        // A path already listed for this user is not added again, but the file is still rewritten.
        if (!trainingMap.get(user).contains(path)) {
            trainingMap.get(user).add(path);
        }
        save();
    }
    /**
     * Set by the constructor while parsing and replaced on every save.
     */
    private Element e;
    private Document doc;
    DocumentBuilder dBuilder;

    /**
     * Rebuilds the document only from the map and overwrites the file; users are written in
     * HashMap iteration order, which is unspecified.
     */
    public void save() {
        doc = dBuilder.newDocument();
        e = doc.createElement("masterList");

        for (Map.Entry<String, List<String>> entry : trainingMap.entrySet()) {
            String userName = entry.getKey();
            List<String> list = entry.getValue();

            Element userElement = doc.createElement("user");
            Element nameElement = doc.createElement("name");
            nameElement.appendChild(doc.createTextNode(userName));
            userElement.appendChild(nameElement);

            Element urlListElement = doc.createElement("urlList");

            for (int i = 0; i < list.size(); i++) {
                Element urlElement = doc.createElement("url");
                urlElement.appendChild(doc.createTextNode(list.get(i)));
                urlListElement.appendChild(urlElement);
            }

            userElement.appendChild(urlListElement);
            e.appendChild(userElement);
        }
        doc.appendChild(e);

        // write the content into xml file
        TransformerFactory transformerFactory;
        try {
            transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(xmlFile);
            transformer.transform(source, result);
        } catch (TransformerConfigurationException ex) {
            Logger.getLogger(TrainingConfigUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TransformerException ex) {
            Logger.getLogger(TrainingConfigUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Only the in-memory map is emptied; the file changes at the next save.
     */
    public void clear() {
        trainingMap.clear();
    }

    public static void main(String[] args) {
        // Ends with alice holding [a, c] and bob [c], after printing [], [] and [a].
        TrainingConfigUtils conf = TrainingConfigUtils.INSTANCE;
        conf.clear();
        conf.save();
        System.out.println(conf.getDicomList("alice"));
        conf.add("alice", "a");
        System.out.println(conf.getDicomList("bob"));
        conf.add("bob", "c");
        System.out.println(conf.getDicomList("alice"));
        conf.add("alice", "c");
    }

    /**
     * Searches every user's list, so true means some user holds this path; a null path throws
     * NullPointerException.
     */
    public boolean exist(String path) {
        for (List<String> pathList : trainingMap.values()) {
            for (String string : pathList) {
                if (path.equals(string)) {
                    return true;
                }
            }
        }
        return false;
    }
}
