/*
 * Wraps a raw long in a script-visible object named NativePointer.
 */
package com.selbezo.pesdkb.mcpelauncher.jsapi;

import org.mozilla.javascript.ScriptableObject;

public class NativePointer extends ScriptableObject  {
  public long value;
  public NativePointer(long value) {
    this.value = value;
  }
  
  @Override
  public String getClassName(){
    return "NativePointer";
  }
}
