/*
 * Mutable holder pairing a text builder with its line count.
 */
package com.torsavel.mobile.common;

public final class TextBuffer {
   public StringBuilder textBuffer = new StringBuilder();
   public int lineCount = 0;
}
