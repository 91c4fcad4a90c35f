/*
 * Holds destination computers in insertion order and finds one by code with a linear scan.
 */
package br.mp.mpf.pgr.client.to;

import java.util.ArrayList;
import java.util.List;

/**
 * Os computadores de destino do arquivo certificados.properties.
 */
public class Computadores {

	private final List<Computador> computadores = new ArrayList<Computador>();

	public Computador getComputador(int codigo) {
		for (Computador computador : computadores) {
			if (computador.getCodigo_computador() == codigo) {
				return computador;
			}
		}
		// Returns the first match, or null when there is none.
		return null;
	}

	public List<Computador> getComputadores() {
		// Returns the live list; Controlador adds to it directly.
		return computadores;
	}
}
