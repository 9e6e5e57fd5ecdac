/*
 * Works like BitmapLoadPool, but its lazily created single thread runs the submitted BitmapLoaders
 * one at a time, in submission order.
 */
package com.taldelia.pubplus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SerialExecutor {
	static ExecutorService executor = null;
	
	public static Future<Boolean> loadBitmap(BitmapLoader loader) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);	
		}
		
		Future<Boolean> result = executor.submit(loader);
		return result;
	}
	
	public static void cancelTask(BitmapLoader task) {
	}
}
