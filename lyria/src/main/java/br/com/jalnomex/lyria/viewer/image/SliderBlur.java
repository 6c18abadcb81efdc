package br.com.jalnomex.lyria.viewer.image;

import br.com.jalnomex.lyria.config.LyriaLanguage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderBlur extends JDialog implements ActionListener, ChangeListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Slieder para ficar em mensagem modal
	 */
	private JSlider slider;
	/**
	 * Opção se usuário clicou em ok, bora blurah
	 */
	public JButton ok;
	/**
	 * Opção quando o usuário deseja cancelar 
	 */
	public JButton cancel;
	/**
	 * Quantidade de vezes que o blur terá que ser aplicado
	 */
	public int blurCount=0;
	/**
	 *Método padrão, que constrói o painel e determina seu tamanho.
	 */
	public SliderBlur(){
		initTexts();
		getContentPane().setLayout(new BorderLayout());
		// Modal, so setVisible(true) blocks until ok or cancel hides the dialog. The caller then
		// reads blurCount.
		setModalityType(ModalityType.APPLICATION_MODAL);//Ficando modal, quero que clique em ok ou cancel
		// Uses JSlider's default range of 0 to 100, starting at 50.
		slider = new JSlider();
		slider.setBorder(BorderFactory.createTitledBorder(LyriaLanguage.getString("lyria.viewer.image.SliderBlur.groupBox")));
		slider.setMajorTickSpacing(20);
		slider.setMinorTickSpacing(5);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);		
		add(slider,BorderLayout.NORTH);
		ok = new JButton(LyriaLanguage.getString("lyria.viewer.image.SliderBlur.btnOk"));
		ok.addActionListener(this);
		add(ok,BorderLayout.BEFORE_LINE_BEGINS);
		cancel = new JButton(LyriaLanguage.getString("lyria.viewer.image.SliderBlur.btnCancel"));
		cancel.addActionListener(this);
		add(cancel,BorderLayout.AFTER_LINE_ENDS);		
		
		this.pack();
		
	}
	
	/**
	 * Se for ok, guarda o valor do slider; em ambos os casos fecha o diálogo.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only ok stores the slider value. Cancel leaves blurCount as it was, which is 0 if never
		// confirmed.
		if(e.getSource().equals(ok)){
			blurCount = slider.getValue();	
			this.setVisible(false);
		}else
		this.setVisible(false);
		
	}

	private void initTexts() {
		setTitle(LyriaLanguage.getString("lyria.viewer.image.SliderBlur.frameTitle"));
	}

	@Override
	public void stateChanged(ChangeEvent e) {
	}

}
