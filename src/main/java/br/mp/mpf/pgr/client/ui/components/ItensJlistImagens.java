/*
 * Builds the items for JListWithImages, pairing each name with a status icon loaded from
 * /telas/imagens on the classpath.
 */
package br.mp.mpf.pgr.client.ui.components;

import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Itens de uma {@link JListWithImages}, cada um com o &iacute;cone do seu estado.
 */
public class ItensJlistImagens {

	private final Vector<Item> itens = new Vector<Item>();

	public void colocarItemNoVetor(String nome, boolean validado, boolean erro, boolean enviado) {
		// Sent wins over everything else; validated without error gets the yes icon; anything
		// else, including an error, gets the no icon.
		String icone = "ico_no.gif";
		if (enviado) {
			icone = "ico_send.gif";
		} else if (validado && !erro) {
			icone = "ico_yes.gif";
		}
		itens.add(new Item(nome, new ImageIcon(getClass().getResource("/telas/imagens/" + icone))));
	}

	Vector<Item> getItens() {
		// Returns the live vector, which JListWithImages.addItens hands to the list.
		return itens;
	}

	public static class Item {

		private final String name;
		private final ImageIcon icone;

		Item(String name, ImageIcon icone) {
			this.name = name;
			this.icone = icone;
		}

		public String getName() {
			return name;
		}

		ImageIcon getIcone() {
			return icone;
		}
	}
}
