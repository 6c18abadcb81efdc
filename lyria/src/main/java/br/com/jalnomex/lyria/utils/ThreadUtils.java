/*
 * Sleeps the current thread and ignores any exception, including interruption, so it may return
 * early.
 */
package br.com.jalnomex.lyria.utils;

public class ThreadUtils{


	public static void sleep(int milliseconds){
		try{
			Thread.sleep(milliseconds);
		}catch(Exception e){}
	}
}
