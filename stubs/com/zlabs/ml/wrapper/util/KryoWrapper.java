/*
 * Stand-in for the text-model library's KryoWrapper (com.zlabs.ml.wrapper.util): keeps an object in
 * the file <basePath>.kryo.sz, written by Kryo (com.esotericsoftware:kryo) and compressed (deflate).
 */
package com.zlabs.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class KryoWrapper {

	private static Kryo kryo() {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		return kryo;
	}

	public static synchronized void objectToFile(String basePath, Object obj) throws Exception {
		File file = new File(basePath + ".kryo.sz");
		file.getParentFile().mkdirs();
		try (Output out = new Output(new DeflaterOutputStream(new FileOutputStream(file)))) {
			kryo().writeObject(out, obj);
		}
	}

	public static synchronized <T> T fileToObject(String basePath, Class<T> type) throws Exception {
		try (Input in = new Input(new InflaterInputStream(new FileInputStream(basePath + ".kryo.sz")))) {
			return kryo().readObject(in, type);
		}
	}
}
