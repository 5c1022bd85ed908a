/*
 * Declares a single no-argument refresh operation for reloadable content.
 */
package com.talbenia.ads;

public interface Reloadable {
  void refresh();
}
