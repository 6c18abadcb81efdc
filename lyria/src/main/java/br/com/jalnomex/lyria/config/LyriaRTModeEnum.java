/*
 * Three modes, Basic, Intermediate and Full, whose names are stored verbatim in the viewer config.
 */
package br.com.jalnomex.lyria.config;

public enum  LyriaRTModeEnum {
	Basic,Intermediate,Full	
}
