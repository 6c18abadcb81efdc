package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaConfig;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.gui.custom.GUIInProgressListener;
import br.com.jalnomex.lyria.gui.custom.GUIInProgressStopException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;

/**
 * Caixa de diálogo para apresentar o status de uma operação em andamento.
 */
public class GUIInProgress extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
	/**Progress bar indeterminada do estado da tarefa.*/
	private JProgressBar progress;
	/**Botão cancelar.*/
	private JButton bCancel;
	/**Listener.*/
	private GUIInProgressListener listener;
	/**Thread de execução da tarefa.*/
	private Thread taskThread;

	// Set once onFinish has run, so it runs only once.
	private boolean finished;
	
	/**
	 * Cria uma nova instância do GUIInProgress exibindo uma barra de progresso
	 * indeterminada. Permite alterar o status 
	 * @param title título da caixa de diálogo
	 */
	public GUIInProgress(String title) {
		// The dialog is modeless and made visible inside the constructor, so the constructor
		// returns while the dialog stays on screen.
		this.setTitle(title);
		this.setModalityType(ModalityType.MODELESS);
		
		SpringLayout layout = new SpringLayout();
		this.getContentPane().setLayout(layout);
		
		progress = new JProgressBar();
		progress.setIndeterminate(true);
		progress.setString(LyriaLanguage.getString("lyria.gui.GUIInProgress.progress"));
		progress.setStringPainted(true);
		progress.setPreferredSize(new Dimension(350, 30));
		
		bCancel = new JButton(LyriaLanguage.getString("lyria.gui.GUIInProgress.progress.cancel"));
		// Cancel stays hidden until start() is called, so there is nothing to cancel before a task
		// runs.
		bCancel.setVisible(false);
		bCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				GUIInProgress.this.interrupt();
			}
			
		});
		
		this.getContentPane().add(progress);
		this.getContentPane().add(bCancel);
		
		layout.putConstraint(SpringLayout.WEST, progress, 5, SpringLayout.WEST, this.getContentPane());
		layout.putConstraint(SpringLayout.NORTH, progress, 5, SpringLayout.NORTH, this.getContentPane());
		layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, bCancel, 0, SpringLayout.HORIZONTAL_CENTER, this.getContentPane());
		layout.putConstraint(SpringLayout.NORTH, bCancel, 5, SpringLayout.SOUTH, progress);
		layout.putConstraint(SpringLayout.EAST, this.getContentPane(), 5, SpringLayout.EAST, progress);
		layout.putConstraint(SpringLayout.SOUTH, this.getContentPane(), 5, SpringLayout.SOUTH, bCancel);
		
		this.pack();
		this.setLocationRelativeTo(null);
		this.setVisible(true);
		
		// Closing the window counts as a cancel, so the listener is told through interrupt().
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				GUIInProgress.this.interrupt();
			}
		});
	}
	
	/**
	 * Altera o status exibido na barra de progresso.
	 * @param str status
	 */
	public void setString(String str) {
		progress.setString(str);
		progress.repaint();
	}
	
	/**
	 * Interrompe a execução da tarefa.
	 */
	public void interrupt() {
		// This calls onInterrupt and then onFinish and disposes the dialog, but it does not stop
		// taskThread. onFinish runs once, whichever of this or the task's end comes first.
		progress.setString(LyriaLanguage.getString("lyria.gui.GUIInProgress.progress.canceling"));
		if(listener != null) {
			listener.onInterrupt();
			if(markFinished()) {
				listener.onFinish();
			}
		}
		this.dispose();
	}
	
	/**
	 * Define o listener.
	 * @param listener listener do tipo GUIInProgressListener
	 */
	public void setGUIInProgressListener(GUIInProgressListener listener) {
		this.listener = listener;
	}
	
	private synchronized boolean markFinished() {
		boolean first = !finished;
		finished = true;
		return first;
	}

	/**
	 * Inicia a tarefa de acordo com o listener definido.
	 */
	public void start() {
		bCancel.setVisible(true);
		
		// With no listener, start() only shows the cancel button and runs nothing.
		if(listener != null) {
			taskThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						listener.doTask();
					} catch (GUIInProgressStopException e) {
						// Only GUIInProgressStopException is mapped to onInterrupt. Other
						// unchecked exceptions skip it, though onFinish and dispose still run.
						listener.onInterrupt();
					} finally {
						if(markFinished()) {
							listener.onFinish();
						}
						GUIInProgress.this.dispose();
					}
				}
			});
			
			//Cria uma thread para não travar a tela enquanto executa a tarefa
			taskThread.start();
		}
	}
	
	/**
	 * Standalone check: it loads the language files and shows the dialog with no listener.
	 */
	public static void main(String[] args) {
		try {
			LyriaConfig.setDefaultOS(0);
			LyriaLanguage.loadLanguage();
		} catch (Exception e) {
			String message = "Error loading language configuration files." + "\n" +
				e.getMessage();
			
			JOptionPane.showMessageDialog(null, message, 
				"Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
			
			e.printStackTrace();
			return;
		}
		final GUIInProgress gui = new GUIInProgress("test");
		gui.start();
	}
	
}
