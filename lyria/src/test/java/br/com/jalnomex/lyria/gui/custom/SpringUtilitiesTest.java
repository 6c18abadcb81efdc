/*
 * Lays out four fixed-size panels with SpringUtilities.makeCompactGrid, 2 rows by 2 columns. It
 * checks that each column takes its widest cell and each row its tallest, plus the initial offsets
 * and padding.
 */
package br.com.jalnomex.lyria.gui.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.junit.jupiter.api.Test;

class SpringUtilitiesTest {

	@Test
	void compactGridSizesColumnsAndRowsToTheirLargestCell() {
		JPanel panel = new JPanel(new SpringLayout());
		int[][] sizes = { { 30, 10 }, { 50, 12 }, { 20, 25 }, { 40, 8 } };
		JPanel[] cells = new JPanel[4];
		for (int i = 0; i < 4; i++) {
			cells[i] = new JPanel();
			cells[i].setPreferredSize(new Dimension(sizes[i][0], sizes[i][1]));
			panel.add(cells[i]);
		}
		// The arguments are 2 rows, 2 columns, start x 6, start y 24, x padding 4 and y padding 3.
		// The padding also follows the last column and row.
		SpringUtilities.makeCompactGrid(panel, 2, 2, 6, 24, 4, 3);
		panel.setSize(panel.getPreferredSize());
		panel.doLayout();
		// columns 30|20 -> 30 and 50|40 -> 50 wide; rows 10|12 -> 12 and 25|8 -> 25 tall
		assertEquals(new Dimension(6 + 30 + 4 + 50 + 4, 24 + 12 + 3 + 25 + 3), panel.getPreferredSize());
		// Cells are placed row by row, so cell 3 is in row 1, column 1, after the first column's
		// 30 plus padding.
		assertEquals(6 + 30 + 4, cells[3].getX());
		assertEquals(24 + 12 + 3, cells[3].getY());
		assertEquals(new Dimension(50, 25), cells[3].getSize());
	}
}
