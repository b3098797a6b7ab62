/*
 * Maps a text to the text to show in its place.
 */
package com.lanviza.localization;

public interface Translator {

    String translate(String text);
}
