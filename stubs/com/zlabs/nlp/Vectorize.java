/*
 * Stand-in for the text-model library's Vectorize (com.zlabs.nlp): turns texts into vectors of one
 * fixed length. No model is read (the model paths are only taken): a text's vector is its hashed bag
 * of words, the lower-cased words and word pairs counted into DIMENSION slots and scaled to length 1.
 */
package com.zlabs.nlp;

import java.util.ArrayList;
import java.util.List;

public class Vectorize {

	public static final int DIMENSION = 512;

	public Vectorize(String vocabPath, String onnxModelPath, String tokenizerPath, String classifierPath, boolean flag) {
	}

	/** One vector (ArrayList of Float) per text, in order. */
	public List process(ArrayList<String> texts) {
		List<ArrayList<Float>> vectors = new ArrayList<>();
		for (String text : texts) {
			float[] v = new float[DIMENSION];
			String previous = null;
			for (String word : (text == null ? "" : text.toLowerCase()).split("[^\\p{L}\\p{N}]+")) {
				if (word.isEmpty()) {
					continue;
				}
				v[Math.floorMod(word.hashCode(), DIMENSION)] += 1f;
				if (previous != null) {
					v[Math.floorMod((previous + " " + word).hashCode(), DIMENSION)] += 0.5f;
				}
				previous = word;
			}
			double norm = 0;
			for (float f : v) {
				norm += f * f;
			}
			ArrayList<Float> vector = new ArrayList<>(DIMENSION);
			for (float f : v) {
				vector.add(norm == 0 ? 0f : (float) (f / Math.sqrt(norm)));
			}
			vectors.add(vector);
		}
		return vectors;
	}

	/** 1 - cosine similarity: 0 for the same direction, 1 for nothing in common (or an empty vector). */
	public double getcosinedistance(ArrayList<Float> a, ArrayList<Float> b) {
		double dot = 0, na = 0, nb = 0;
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			dot += a.get(i) * b.get(i);
			na += a.get(i) * a.get(i);
			nb += b.get(i) * b.get(i);
		}
		return na == 0 || nb == 0 ? 1 : 1 - dot / Math.sqrt(na * nb);
	}
}
