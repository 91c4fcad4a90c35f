/*
 * Swing list whose renderer shows each ItensJlistImagens item's name as text with its icon beside
 * it. addItens replaces the whole contents with the given items.
 */
package br.mp.mpf.pgr.client.ui.components;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Lista cujos itens mostram o &iacute;cone do seu estado.
 */
public class JListWithImages extends JList<ItensJlistImagens.Item> {

	private static final long serialVersionUID = 1L;

	/**
	 * Mirrors the last value passed to setEnabled.
	 */
	public boolean enabled = true;

	public JListWithImages() {
		setCellRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Every list value must be an Item, or this cast throws ClassCastException.
				ItensJlistImagens.Item item = (ItensJlistImagens.Item) value;
				// Passing the name, not the item, makes the default renderer use it as the label
				// text.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, item.getName(), index, isSelected, cellHasFocus);
				label.setIcon(item.getIcone());
				return label;
			}
		});
	}

	public void addItens(ItensJlistImagens itens) {
		setListData(itens.getItens());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.enabled = enabled;
	}
}
