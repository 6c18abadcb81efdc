/*
 * Displays multileaf collimator leaf positions from an RT plan, one tab per gantry angle. mlcMap
 * walks every beam and control point of a loaded plan, skips control points whose gantry angle is
 * -1, and keeps only device positions whose type contains "MLC". A later control point at the same
 * angle replaces an earlier one. The constructor turns each map entry into a tab with a panel that
 * draws its leaf pairs; tabs follow HashMap iteration order, not angle order.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.dicom.DicomRTPlanManager;
import br.com.jalnomex.dicom.DicomRTPlanManager.Beam;
import br.com.jalnomex.dicom.DicomRTPlanManager.BeamLimitingDevicePosition;
import br.com.jalnomex.dicom.DicomRTPlanManager.ControlPoint;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Show the location of the leaves
 *
 */
public class GUIMLCViewer extends JFrame {

	private Map<Double, BeamLimitingDevicePosition> mlcMap;

	public GUIMLCViewer(Map<Double, BeamLimitingDevicePosition> mlcMap) {

		super();
		this.mlcMap = mlcMap;
		JTabbedPane tabbedPane = new JTabbedPane();
		for (final Map.Entry<Double, BeamLimitingDevicePosition> entry : mlcMap
				.entrySet()) {
			Double key = entry.getKey();
			BeamLimitingDevicePosition value = entry.getValue();
			tabbedPane.addTab("Tab " + key , new GUIMLCPanel(value));
		}

		getContentPane().add(tabbedPane);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		this.setSize(500, 500);
		this.setVisible(true);

	}

	private class GUIMLCPanel extends JPanel {

		private final BeamLimitingDevicePosition bldp;

		private GUIMLCPanel(BeamLimitingDevicePosition bldp) {

			super(new GridLayout(1, 1));
			this.bldp = bldp;
			repaint();

		}

		/**
		 * Paint each entry in the MLC
		 */

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			// The array holds one bank in its first half and the opposite bank in its second half,
			// so row i pairs leaf[i] with leaf[n/2 + i].
			double[] leaf = this.bldp.getLeafJawPosition();
			Graphics2D g = (Graphics2D) graphics;

			double mid = 200;
			double dim = 300;
			// draw every rectangle
			System.out.println("size:"+leaf.length / 2);
			for (int i = 0; i < leaf.length / 2; i++) {

				// draw the leaf pair (1st red, second blue)
				g.setColor(Color.black);
				g.drawString(String.format("%.2f||%.2f", leaf[i],
						leaf[(leaf.length / 2) + i]), 20, 10 + (10 * i));
				g.setColor(Color.red);
				// Each row is 10 pixels high at y = i*10. The red rectangle is 300 wide and ends
				// at mid + leaf[i], and the blue one starts at mid + the opposite leaf, so the gap
				// between them is the opening. For leaf values -5 and 5, red spans -105 to 195 and
				// blue 205 to 505, leaving 10 pixels.
				g.drawRect((int) Math.round(mid + leaf[i] - dim), i * 10,
						(int) dim, 10);
				g.setColor(Color.blue);
				g.drawRect(
						(int) Math.round(mid + leaf[(leaf.length / 2) + i]), i * 10,
						(int) dim, 10);

			}

		}

	}

	/**
	 * Loads one plan file from a fixed path, calls loadContourn on it, and opens the viewer with
	 * its MLC map.
	 */
	public static void main(String[] agr) throws IOException {

		DicomRTPlanManager plan = new DicomRTPlanManager(
				DicomUtils.getDicomObject(new File(
						"D:\\dicomFull\\exmFullProstata\\RP.1.2.246.352.71.5.90940298168.42781.20170707100539.dcm")));
		plan.loadContourn();
		new GUIMLCViewer(mlcMap(plan));

	}

	/** The MLC positions of a loaded plan, by gantry angle. */
	public static Map<Double, BeamLimitingDevicePosition> mlcMap(DicomRTPlanManager plan) {
		Map<Double, BeamLimitingDevicePosition> mlcMap = new HashMap<Double, BeamLimitingDevicePosition>();
		for (Beam beam : plan.getBeamSequence()) {
			for (ControlPoint controlPoint : beam.getControlPointList()) {
				if (controlPoint.getGantryAngle() != -1)
					for (BeamLimitingDevicePosition bldp : controlPoint
							.getBeamLimitingDevicePositions()) {
						if (bldp.getBeamLimitingDevicePositionType().contains(
								"MLC")) {
							mlcMap.put(controlPoint.getGantryAngle(), bldp);
						}
					}
			}
		}
		return mlcMap;
	}

}
