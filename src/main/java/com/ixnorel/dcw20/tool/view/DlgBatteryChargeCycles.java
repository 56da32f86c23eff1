/*
 * Modal dialog that lets the user edit a battery charge-cycle count with a spinner and confirm it
 * with an Ok button. The caller sets the start value with setCycles, then calls showDialog, which
 * blocks until the dialog closes, and reads getCycles only when showDialog returned true.
 */
package com.ixnorel.dcw20.tool.view;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DlgBatteryChargeCycles extends JDialog {

	private static final long serialVersionUID = 6365935993268126167L;
	JSpinner mSpinner;
	private boolean mIsBtnOkClicked;

	public DlgBatteryChargeCycles(Component parent) {

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The dialog is application-modal, so setVisible in showDialog does not return until the
		// dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		/***************/
		/* Panel setup */
		/***************/

		initComponents();

		// Here we finalize the frame
		setResizable(false);
		setLocationRelativeTo(parent);
		pack();
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 80, 0 };
		gridBagLayout.rowHeights = new int[3];
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		mSpinner = new JSpinner();
		// The range is 0 to 65535 in steps of 1, starting at 0, so the count fits in 16 unsigned
		// bits.
		mSpinner.setModel(new SpinnerNumberModel(0, 0, 65535, 1));

		GridBagConstraints gbc_Spinner = new GridBagConstraints();
		gbc_Spinner.insets = new Insets(0, 0, 5, 0);
		gbc_Spinner.fill = GridBagConstraints.BOTH;
		gbc_Spinner.gridx = 0;
		gbc_Spinner.gridy = 0;
		getContentPane().add(mSpinner, gbc_Spinner);

		JButton btnOk = new JButton("Ok");
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Set before dispose so that showDialog, which resumes once the dialog closes,
				// reports that Ok was used. Closing the window instead leaves it false.
				mIsBtnOkClicked = true;
				dispose();
			}
		});
		GridBagConstraints gbc_btnOk = new GridBagConstraints();
		gbc_btnOk.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnOk.gridx = 0;
		gbc_btnOk.gridy = 1;
		getContentPane().add(btnOk, gbc_btnOk);
		pack();

	}

	public boolean showDialog() {
		setVisible(true);
		return mIsBtnOkClicked;
	}

	public void setCycles(int cycles) {
		mSpinner.setValue(cycles);
	}

	public int getCycles() {
		// The model holds a Number, which is read here as an int.
		return ((Number) mSpinner.getValue()).intValue();
	}

}
