// Stand-in for the maker's library class (not available): a modal dialog to pick a date,
// built like the program's DlgBatteryChargeCycles.
package com.ixnorel.lib.common;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class DlgDatePicker extends JDialog {

	private static final long serialVersionUID = 2841927309165207747L;
	JSpinner mSpinner;
	private boolean mIsBtnOkClicked;

	public DlgDatePicker(Component parent, String pattern) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 120, 0 };
		gridBagLayout.rowHeights = new int[3];
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		mSpinner = new JSpinner(new SpinnerDateModel());
		mSpinner.setEditor(new JSpinner.DateEditor(mSpinner, pattern));
		GridBagConstraints gbc_Date = new GridBagConstraints();
		gbc_Date.insets = new Insets(0, 0, 5, 0);
		gbc_Date.fill = GridBagConstraints.BOTH;
		gbc_Date.gridx = 0;
		gbc_Date.gridy = 0;
		getContentPane().add(mSpinner, gbc_Date);

		JButton btnOk = new JButton("Ok");
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mIsBtnOkClicked = true;
				dispose();
			}
		});
		GridBagConstraints gbc_btnOk = new GridBagConstraints();
		gbc_btnOk.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnOk.gridx = 0;
		gbc_btnOk.gridy = 1;
		getContentPane().add(btnOk, gbc_btnOk);

		setResizable(false);
		pack();
		setLocationRelativeTo(parent);
	}

	public boolean showDialog() {
		setVisible(true);
		return mIsBtnOkClicked;
	}

	public Date getDate() {
		return (Date) mSpinner.getValue();
	}
}
