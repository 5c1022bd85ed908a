/*
 * A StartApp provider built from a character array, returning that ID from toString.
 */
package com.talbenia.ads;

public class AppKey extends StartAppProvider {
  String value;
  
  public AppKey(char[] value) {
    super(new String(value));
    this.value = new String(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
