/*
 * Modal dialog for picking a colour and one of three line thicknesses. The colour field follows
 * the chooser's selection model as it changes. The OK button copies the final colour and the
 * selected radio button's thickness (1, 2 or 3) into the fields, then hides the dialog. Because
 * the dialog is modal and shown in the constructor, the constructor returns only after it is
 * hidden, and the caller then reads getColor and getThickness.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GUIColorChooser extends JDialog implements ChangeListener, ActionListener {

    private static final long serialVersionUID = 1L;
    private JPanel colorPanel;
    private JPanel thicknessPanel;
    private JColorChooser jcc;
    private Color color;
    private int thickness;
    private JButton ok;
    private JRadioButton thickness1;
    private JRadioButton thickness2;
    private JRadioButton thickness3;

    public GUIColorChooser() {

        setTitle("");
        // The window's close button does nothing, so OK is the only path in this code that hides
        // the dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        getContentPane().setLayout(new BorderLayout());

        // A null colour and a zero thickness mean that nothing has been chosen yet.
        color = null;
        thickness = 0;

        jcc = new JColorChooser();
        jcc.getSelectionModel().addChangeListener(this);

        ok = new JButton("OK");
        ok.addActionListener(this);

        thickness1 = new JRadioButton(LyriaLanguage.getString("lyria.gui.GUIColorChooser.thickness1"));
        thickness2 = new JRadioButton(LyriaLanguage.getString("lyria.gui.GUIColorChooser.thickness2"));
        thickness3 = new JRadioButton(LyriaLanguage.getString("lyria.gui.GUIColorChooser.thickness3"));
        // The middle thickness is preselected; within the button group the user can switch between
        // the options but can't clear the selection.
        thickness2.setSelected(true);

        colorPanel = new JPanel();
        colorPanel.add(jcc);
        getContentPane().add(colorPanel, BorderLayout.NORTH);

        thicknessPanel = new JPanel();
        thicknessPanel.add(thickness1);
        thicknessPanel.add(thickness2);
        thicknessPanel.add(thickness3);
        // The panel keeps its default flow layout, which ignores the SOUTH constraint, so OK sits
        // after the radio buttons in the same row.
        thicknessPanel.add(ok, BorderLayout.SOUTH);
        getContentPane().add(thicknessPanel, BorderLayout.SOUTH);

        ButtonGroup group = new ButtonGroup();
        group.add(thickness1);
        group.add(thickness2);
        group.add(thickness3);

        this.setSize(400, 500);
        this.setLocationRelativeTo(null);
        this.setVisible(true);

    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public int getThickness() {
        return thickness;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        this.setColor(jcc.getColor());
    }

    @Override
    public void actionPerformed(ActionEvent evt) {

        if (evt.getSource().equals(ok)) {

            this.setColor(jcc.getColor());

            if (thickness1.isSelected()) {
                this.setThickness(1);
            } else if (thickness2.isSelected()) {
                this.setThickness(2);
            } else if (thickness3.isSelected()) {
                this.setThickness(3);
            }

            // The error appears only when a colour is set but no radio button is selected;
            // otherwise the dialog hides once either value is set, e.g. the default selection
            // gives thickness 2.
            if ((this.getColor() != null) && (this.thickness == 0)) {

                GUIMessageDlg.showErrorMessage(
                        null, LyriaLanguage.getString("lyria.gui.GUIColorChooser.messageDialog.errorThickness"));

            } else if ((this.color != null) || (this.thickness != 0)) {

                setVisible(false);
            }
        }
    }
}
