/*
 * Holds the viewer's settings as public static fields with built-in defaults, which the rest of
 * the program reads and writes directly. load() overwrites them at most once from the classpath
 * resource /cfg/lyria-rt-viewer.xml, and save() writes the current values back to that resource's
 * file as a dicom-config element. The tag names in load() and save() must match for a saved file
 * to load back. Fill mode is a counter from 0 to 2 that nextFillContour() cycles and the two
 * isFill helpers test.
 */
package br.com.jalnomex.lyria.config;

import br.com.jalnomex.lyria.utils.XMLUtils;

import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class LyriaRTConfigUtil {
	
	/**
	 * Guards load() so it runs once; it is set before the resource is opened, so a missing or
	 * broken file is not retried and the defaults stay.
	 */
	private static boolean readed = false;
	public static Float MIN_DISTANCE = 0.5f;
	public static Float MAX_DISTANCE = 10f;
	public static Integer DIAMETER = 3;
	public static Integer CONCAVE_HULL_ALPHA = 0;
	public static Integer INTERPOLATION_MAX_NIVEL = 2;
	public static Integer THRESHOLD_HIGH = 40;
	public static Integer THRESHOLD_LOW = 80;
	public static Integer GRAYSCALE_SIMILARITY_PERCENTAGE = 10;
	public static Boolean CLEAR_INSIDE_DRAWING = Boolean.FALSE;
	/**
	 * Neither load() nor save() touches this flag, so it is runtime state only.
	 */
	public static boolean isCtrlButtonPressed;
	public static List<Integer> isodoseList = new ArrayList<>();
	public static int FILL_CONTOUR = 0;
	public static Float CONTOUR_STROKE = 3f;
	public static Float GHOST_STROKE = 1f;
	public static Integer isodoseStyle = 0;
	public static LyriaRTModeEnum MODE = LyriaRTModeEnum.Intermediate;
	public static String BODY_NAME = "BODY";
	public static Map<String, Point> windowPresentMap = new HashMap<>();
	public static boolean PTV_NOME_Specification = Boolean.FALSE;
	
	public static void load() {
		if (readed) {
			return;
		}
		// Set ahead of every check, so even a first call that finds no resource or fails to parse
		// counts as the one load.
		readed = true;
		InputStream xmlFile = LyriaRTConfigUtil.class.getResourceAsStream("/cfg/lyria-rt-viewer.xml");
		// A missing resource leaves every field at its default.
		if (xmlFile == null) {
			return;
		}
		// Fields are assigned in this order, so an exception partway through leaves the earlier
		// fields loaded and the later ones at their defaults.
		try {
			Document document = XMLUtils.readIS(xmlFile);
			// Takes the first element with this tag anywhere in the document and parses the text
			// of its first child; a missing tag makes item(0) null and throws, ending the load.
			MAX_DISTANCE = Float.parseFloat(document.getElementsByTagName("MAX_DISTANCE").item(0).getFirstChild().getTextContent());
			MIN_DISTANCE = Float.parseFloat(document.getElementsByTagName("MIN_DISTANCE").item(0).getFirstChild().getTextContent());
			DIAMETER = Integer.parseInt(document.getElementsByTagName("DIAMETER").item(0).getFirstChild().getTextContent());
			CONCAVE_HULL_ALPHA = Integer.parseInt(document.getElementsByTagName("CONCAVE_HULL_ALPHA").item(0).getFirstChild().getTextContent());
			INTERPOLATION_MAX_NIVEL = Integer.parseInt(document.getElementsByTagName("INTERPOLATION_MAX_NIVEL").item(0).getFirstChild().getTextContent());
			THRESHOLD_HIGH = Integer.parseInt(document.getElementsByTagName("THRESHOLD_HIGH").item(0).getFirstChild().getTextContent());
			THRESHOLD_LOW = Integer.parseInt(document.getElementsByTagName("THRESHOLD_LOW").item(0).getFirstChild().getTextContent());
			GRAYSCALE_SIMILARITY_PERCENTAGE = Integer.parseInt(document.getElementsByTagName("GRAYSCALE_SIMILARITY_PERCENTAGE").item(0).getFirstChild().getTextContent());
			CLEAR_INSIDE_DRAWING = Boolean.parseBoolean(document.getElementsByTagName("CLEAR_INSIDE_DRAWING").item(0).getFirstChild().getTextContent());
			FILL_CONTOUR = Integer.parseInt(document.getElementsByTagName("FILL_CONTOUR").item(0).getFirstChild().getTextContent());
			// Replaced before filling, so the file's values replace the defaults rather than
			// adding to them.
			isodoseList = new ArrayList<>();
			NodeList list = ((Element) document.getElementsByTagName("isodoseList").item(0))
					.getElementsByTagName("isodose");
			for (int i = 0; i < list.getLength(); i++) {
				// Unlike the single-value tags, this reads the whole text content of each isodose
				// element.
				isodoseList.add(Integer.parseInt(list.item(i).getTextContent()));
			}
			isodoseStyle = Integer.parseInt(document.getElementsByTagName("isodoseStyle").item(0).getFirstChild().getTextContent());
			String mode = document.getElementsByTagName("mode").item(0).getFirstChild().getTextContent();
			// valueOf needs the exact, case-sensitive constant name (Basic, Intermediate or Full);
			// any other text throws and ends the load.
			MODE = LyriaRTModeEnum.valueOf(mode);
			CONTOUR_STROKE = Float.parseFloat(document.getElementsByTagName("CONTOUR_STROKE").item(0).getFirstChild().getTextContent());
			GHOST_STROKE = Float.parseFloat(document.getElementsByTagName("GHOST_STROKE").item(0).getFirstChild().getTextContent());
			BODY_NAME = document.getElementsByTagName("BODY_NAME").item(0).getFirstChild().getTextContent();
			// Each preset's text becomes the map key, its wl attribute Point.x and its ww
			// attribute Point.y; for example a preset with wl="40", ww="400" and text "Abdomen"
			// maps "Abdomen" to Point(40,400). A repeated name keeps the last one.
			windowPresentMap = new HashMap<>();
			NodeList wpList = ((Element) document.getElementsByTagName("windowpresets").item(0))
					.getElementsByTagName("preset");
			for (int i = 0; i < wpList.getLength(); i++) {
				Element pElement = (Element)wpList.item(i);
				windowPresentMap.put(pElement.getTextContent(), new Point(Integer.parseInt(pElement.getAttribute("wl")), Integer.parseInt(pElement.getAttribute("ww"))));
			}
			PTV_NOME_Specification = Boolean.parseBoolean(document.getElementsByTagName("PTV_NOME_Specification").item(0).getFirstChild().getTextContent());
		} catch (Exception e) {
			// Only the exception itself is printed; the fields keep whatever had been assigned so
			// far.
			System.err.println(e);
		}
	}
	
	/**
	 * Writes to the file behind the same classpath resource that load() reads. Any exception ends
	 * the save and is printed to standard error.
	 */
	public static void save() {
		try {
			
			// Every setting goes into one dicom-config element, which is attached to the document
			// only after all of its children are built.
			Document document = XMLUtils.createNewDocument("lyria-rt-viewer");
			Element dicomConfig = document.createElement("dicom-config");
			{
				Element minDistance = document.createElement("MIN_DISTANCE");
				// Float text such as 0.5 or 10.0 (from 10f) is what Float.parseFloat in load()
				// reads back.
				Text value = document.createTextNode(MIN_DISTANCE+"");
				minDistance.appendChild(value);
				dicomConfig.appendChild(minDistance);
			}
			{
				Element maxDistance = document.createElement("MAX_DISTANCE");
				Text value = document.createTextNode(MAX_DISTANCE+"");
				maxDistance.appendChild(value);
				dicomConfig.appendChild(maxDistance);
			}
			{
				Element diameter = document.createElement("DIAMETER");
				Text value = document.createTextNode(DIAMETER+"");
				diameter.appendChild(value);
				dicomConfig.appendChild(diameter);
			}
			{
				Element concaveHullAlpha = document.createElement("CONCAVE_HULL_ALPHA");
				Text value = document.createTextNode(CONCAVE_HULL_ALPHA+"");
				concaveHullAlpha.appendChild(value);
				dicomConfig.appendChild(concaveHullAlpha);
			}
			{
				Element interpolationMaxNivel = document.createElement("INTERPOLATION_MAX_NIVEL");
				Text value = document.createTextNode(INTERPOLATION_MAX_NIVEL+"");
				interpolationMaxNivel.appendChild(value);
				dicomConfig.appendChild(interpolationMaxNivel);
			}
			{
				Element thresholdHigh = document.createElement("THRESHOLD_HIGH");
				Text value = document.createTextNode(THRESHOLD_HIGH+"");
				thresholdHigh.appendChild(value);
				dicomConfig.appendChild(thresholdHigh);
			}
			{
				Element thresholdLow = document.createElement("THRESHOLD_LOW");
				Text value = document.createTextNode(THRESHOLD_LOW+"");
				thresholdLow.appendChild(value);
				dicomConfig.appendChild(thresholdLow);
			}
			{
				Element grayScaleSimPer = document.createElement("GRAYSCALE_SIMILARITY_PERCENTAGE");
				Text value = document.createTextNode(GRAYSCALE_SIMILARITY_PERCENTAGE+"");
				grayScaleSimPer.appendChild(value);
				dicomConfig.appendChild(grayScaleSimPer);
			}
			{
				Element clearInsideDrawing = document.createElement("CLEAR_INSIDE_DRAWING");
				Text value = document.createTextNode(CLEAR_INSIDE_DRAWING+"");
				clearInsideDrawing.appendChild(value);
				dicomConfig.appendChild(clearInsideDrawing);
			}
			{
				// One isodose child per list entry, in list order; an empty list writes an empty
				// isodoseList, which load() reads back as an empty list.
				Element isodoseListE = document.createElement("isodoseList");
				for (Integer iso : isodoseList) {
					Element isoE = document.createElement("isodose");
					Text value = document.createTextNode(iso+"");
					isoE.appendChild(value);
					isodoseListE.appendChild(isoE);
				}
				dicomConfig.appendChild(isodoseListE);
			}
			{
				Element fillContour = document.createElement("FILL_CONTOUR");
				Text value = document.createTextNode(FILL_CONTOUR+"");
				fillContour.appendChild(value);
				dicomConfig.appendChild(fillContour);
			}
			{
				Element isodoseStyleE = document.createElement("isodoseStyle");
				Text value = document.createTextNode(isodoseStyle+"");
				isodoseStyleE.appendChild(value);
				dicomConfig.appendChild(isodoseStyleE);
			}
			{
				Element modeElement = document.createElement("mode");
				// name() writes the exact constant text that valueOf in load() needs.
				Text value = document.createTextNode(MODE.name());
				modeElement.appendChild(value);
				dicomConfig.appendChild(modeElement);
			}
			{
				Element contourStroke = document.createElement("CONTOUR_STROKE");
				Text value = document.createTextNode(CONTOUR_STROKE+"");
				contourStroke.appendChild(value);
				dicomConfig.appendChild(contourStroke);
			}
			{
				Element ghostStroke = document.createElement("GHOST_STROKE");
				Text value = document.createTextNode(GHOST_STROKE+"");
				ghostStroke.appendChild(value);
				dicomConfig.appendChild(ghostStroke);
			}
			{
				Element bodyName = document.createElement("BODY_NAME");
				Text value = document.createTextNode(BODY_NAME);
				bodyName.appendChild(value);
				dicomConfig.appendChild(bodyName);
			}
			{
				// Presets are written in HashMap iteration order, not insertion order; x goes to
				// wl and y to ww, matching load().
				Element wpE = document.createElement("windowpresets");
				for (Map.Entry<String, Point> preset : windowPresentMap.entrySet()) {
					Element isoE = document.createElement("preset");
					Text value = document.createTextNode(preset.getKey()+"");
					isoE.appendChild(value);
					isoE.setAttribute("wl", ""+preset.getValue().x);
					isoE.setAttribute("ww", ""+preset.getValue().y);
					wpE.appendChild(isoE);
				}
				dicomConfig.appendChild(wpE);
			}
			{
				Element ptvElement = document.createElement("PTV_NOME_Specification");
				Text value = document.createTextNode(PTV_NOME_Specification+"");
				ptvElement.appendChild(value);
				dicomConfig.appendChild(ptvElement);
			}
			// load() searches tags anywhere in the document, so it does not depend on where this
			// block sits under the root.
			document.getFirstChild().appendChild(dicomConfig);
			// Turning the resource URL into a File works only when the resource is a plain file on
			// disk; a missing resource or a non-file URL throws and is printed by the catch below.
			XMLUtils.writeFile(document, new File(LyriaRTConfigUtil.class.getResource("/cfg/lyria-rt-viewer.xml").toURI()));
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * Cycles 0 to 1 to 2 and back to 0; the modulo keeps any non-negative value within 0 to 2, so
	 * a loaded 5 becomes 0 after one call.
	 */
	public static void nextFillContour() {
		FILL_CONTOUR++;
		FILL_CONTOUR%=3;
	}

	/**
	 * Loads, prints three settings, then saves, rewriting the file with the loaded values in
	 * save()'s format.
	 */
	public static void main(String[] args) {
		load();
		System.out.println(isodoseList);
		System.out.println(FILL_CONTOUR);
		System.out.println(PTV_NOME_Specification);
		save();
	}

	/**
	 * True only for fill value 0.
	 */
	public static boolean isFillNotSelected() {
		return FILL_CONTOUR == 0;
	}

	/**
	 * True for every value except 2, so for values 0 and 1 within the cycled range.
	 */
	public static boolean isFillSelected() {
		return FILL_CONTOUR != 2;
	}
}
