/*
 * Holds, for one result, a checkbox-with-icon together with the name, ROI type and color to use.
 * All four are set in the constructor and read back through getters only.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI.RoiType;

import java.awt.Color;

public class TemplateResult{
	private String name;
	private RoiType type;
	private Color color;
	private JCheckBoxWithIcon cb;

	public TemplateResult(JCheckBoxWithIcon cb, String name, RoiType type, Color color) {
		this.cb = cb;
		this.name = name;
		this.type = type;
		this.color = color;
	}
	
	public String getName() {
		return name;
	}
	
	public RoiType getType() {
		return type;
	}
	
	public Color getColor() {
		return color;
	}
	
	public JCheckBoxWithIcon getCb() {
		return cb;
	}

	
}
