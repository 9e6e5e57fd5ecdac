package com.taldelia.pubplus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/* This Class helps so that the maximum number of threads spawned stays at a decent number */
/* This class contains singleton ExecutorService because we donot need more than one thread pool */ 

public class BitmapLoadPool {
	/**
	 * Created on first use and never shut down. Every loader submitted here shares its threads.
	 */
	static ExecutorService executor = null;
	
	public static Future<Boolean> loadBitmap(BitmapLoader loader) {
		// create a thread pool - this pool can grow to a max of 4 threads
		// if all threads are busy then tasks are queued
		if (executor == null) {
			executor = Executors.newFixedThreadPool(4);	
		}
		
		Future<Boolean> result = executor.submit(loader);
		return result;
	}
	
	public static void cancelTask(BitmapLoader task) {
	}
}
