/*
 * Shows a frame where the user picks a structure template from a combo box, backed by a parallel
 * list of XML template nodes. Each combo index doubles as the index into listOfTemplates, and
 * index 0 stands for creating with no template. Choosing an entry rebuilds the structure area with
 * one checkbox per element child of that node and refills result to match. Pressing OK closes the
 * frame and, only when a structure panel was passed in, hands result to it. The two constructors
 * build the same frame; they differ only in newExam and in whether guiRTSP is set.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.dicom.DicomRTStructureManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplatesPanel extends JFrame implements ItemListener, ActionListener {

    private JLabel lTemplate, lStructures;
    private JButton bOk;
    private JComboBox cbTemplates;
    private JPanel pComboBox, pStructures;
    /**
     * Must hold a node for every combo index that can be selected, including 0, because the
     * selection handler reads item(index) before it tests for index 0.
     */
    private NodeList listOfTemplates;
    private GUIRTStructurePanel guiRTSP;
    private ArrayList<TemplateResult> result;
    private boolean newExam;

    public TemplatesPanel(String[] templateNames, NodeList listOfTemplates) {
        newExam = true;
        this.result = new ArrayList<TemplateResult>();
        this.listOfTemplates = listOfTemplates;

        // Gives 37 rows of one column, one row per label or checkbox.
        pStructures = new JPanel(new GridLayout(37, 1, 1, 2));
        pComboBox = new JPanel(new FlowLayout());
        cbTemplates = new JComboBox(templateNames);
        // Runs before the listener is added, so no event fires for the first entry; the two labels
        // below set up the no-template view by hand, matching the index 0 branch.
        cbTemplates.setSelectedIndex(0);
        cbTemplates.addItemListener(this);
        pStructures.add(new JLabel(" ", SwingConstants.CENTER));
        pStructures.add(new JLabel("Create with no template", SwingConstants.CENTER));
        lTemplate = new JLabel("Choose a Template: ");
        lStructures = new JLabel("Template Structures: ");
        bOk = new JButton("OK");
        bOk.addActionListener(this);

        this.setLayout(new BorderLayout());
        this.setTitle("Templates");
        this.setIconImage(new ImageIcon(getClass().getResource("/img/templates.png")).getImage());
        this.setSize(400, 600);
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(null);

        pComboBox.add(lTemplate);
        pComboBox.add(cbTemplates);
        this.getContentPane().add(pComboBox, BorderLayout.NORTH);
        this.getContentPane().add(bOk, BorderLayout.SOUTH);
        this.getContentPane().add(pStructures, BorderLayout.CENTER);

        this.pack();
        this.setVisible(true);
    }

    public TemplatesPanel(String[] templateNames, NodeList listOfTemplates, GUIRTStructurePanel guiRTSP) {
        newExam = false;
        this.result = new ArrayList<TemplateResult>();
        this.guiRTSP = guiRTSP;
        this.listOfTemplates = listOfTemplates;

        pStructures = new JPanel(new GridLayout(37, 1, 1, 2));
        pComboBox = new JPanel(new FlowLayout());
        cbTemplates = new JComboBox(templateNames);
        cbTemplates.setSelectedIndex(0);
        cbTemplates.addItemListener(this);
        pStructures.add(new JLabel(" ", SwingConstants.CENTER));
        pStructures.add(new JLabel("Create with no template", SwingConstants.CENTER));
        lTemplate = new JLabel("Choose a Template: ");
        lStructures = new JLabel("Template Structures: ");
        bOk = new JButton("OK");
        bOk.addActionListener(this);

        this.setLayout(new BorderLayout());
        this.setTitle("Templates");
        this.setIconImage(new ImageIcon(getClass().getResource("/img/templates.png")).getImage());
        this.setSize(400, 600);
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(null);

        pComboBox.add(lTemplate);
        pComboBox.add(cbTemplates);
        this.getContentPane().add(pComboBox, BorderLayout.NORTH);
        this.getContentPane().add(bOk, BorderLayout.SOUTH);
        this.getContentPane().add(pStructures, BorderLayout.CENTER);

        this.pack();
        this.setVisible(true);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            int item = cbTemplates.getSelectedIndex();
            NodeList children = listOfTemplates.item(item).getChildNodes();
            pStructures.removeAll();
            // Cleared so that switching templates never keeps results from the previous choice.
            result.clear();
            if (item == 0) {//CreateWithNoTemplate
                pStructures.add(new JLabel(" ", SwingConstants.CENTER));
                pStructures.add(new JLabel("Create with no template", SwingConstants.CENTER));
            } else {
                for (int i = 0; i < children.getLength(); i++) {
                    // Skips text and whitespace nodes between elements.
                    if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        String name = children.item(i).getTextContent();
                        // Each element must have type, color and selected attributes; getNamedItem
                        // returns null for a missing one, which then fails here.
                        String type = children.item(i).getAttributes().getNamedItem("type").getNodeValue();
                        String color = children.item(i).getAttributes().getNamedItem("color").getNodeValue();
                        // A plain file path, unlike the classpath lookup used for the window icon.
                        // For color "#00FF00" it looks for /img/template_colors/#00FF00.png, and
                        // the checkbox gets no icon if that file is missing.
                        File colorIcon = new File("/img/template_colors/" + color + ".png");
                        ImageIcon ic = null;
                        if (colorIcon.exists()) {
                            ic = new ImageIcon("/img/template_colors/" + color + ".png");
                        } else {
                            System.out.println("ICON: /img/template_colors/" + color + ".png DO NOT EXIST");
                        }
                        // The checkbox starts ticked only when the attribute text is exactly
                        // "true".
                        boolean selected = children.item(i).getAttributes().getNamedItem("selected").getNodeValue().equals("true");
                        JCheckBoxWithIcon cb = new JCheckBoxWithIcon(name, ic, selected);
                        pStructures.add(cb);

                        // type must match a RoiType constant name or valueOf throws, and color
                        // must be a number that Color.decode accepts, such as "#00FF00". The
                        // checkbox itself is stored, so its state at OK time is what counts.
                        result.add(new TemplateResult(cb, name, DicomRTStructureManager.ROI.RoiType.valueOf(type),
                                Color.decode(color)));
                    }
                }
            }
            // Needed because components were removed and added while the frame is showing.
            pStructures.revalidate();
            pStructures.repaint();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // OK closes the frame and hands the structures ticked in the chosen template to the
        // structure panel that opened it, which starts a new structure set from them.
        this.dispose();
        // Null when the frame was built with the first constructor, so OK then only closes it.
        if (guiRTSP != null) {
            guiRTSP.newStructureSet(result);
        }
    }

}
