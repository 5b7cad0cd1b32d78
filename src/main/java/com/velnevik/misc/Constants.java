/*
 * Declares an empty public class with no fields or methods.
 */
package com.velnevik.misc;

public class Constants {

}
