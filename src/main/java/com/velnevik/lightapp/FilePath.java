/*
 * Holds two global path strings that start empty; CityManagerActivity reads path to find
 * background images.
 */
package com.velnevik.lightapp;

public class FilePath {
	public static String path = "";
	public static String cachePath = "";
}
