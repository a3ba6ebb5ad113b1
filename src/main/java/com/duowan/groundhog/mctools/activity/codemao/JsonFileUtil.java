/*
 * Moves JSON between Gson and files on disk: toJson and fromJson2 convert between objects and
 * text, and readText and writeText load and store that text. Each method catches its own errors
 * and reports failure as null or false instead of throwing, so callers must check the return
 * value.
 */
package com.duowan.groundhog.mctools.activity.codemao;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class JsonFileUtil
{
  /**
   * Used only by toJson; fromJson2 builds a fresh Gson on each call.
   */
  static Gson gson = new Gson();

  /**
   * Returns null for any parse failure, such as malformed text or a type mismatch, after logging
   * it.
   */
  public static Object fromJson2(String json, Type typeOfT) {
    try {
      Gson newGson = new Gson();
      return newGson.fromJson(json, typeOfT);
    }
    catch (Exception e) {
      Log.e("CODEMAO", "gson fromJson met an error json:" + e);
    }
    return null;
  }

  /**
   * Reads with the platform default charset and joins lines without their line breaks, so a file
   * holding {, "a":1 and } on three lines yields {"a":1}. Returns null if the file is missing or
   * can't be read.
   */
  public static String readText(File xmlFile)
  {
    String text;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(xmlFile);
      InputStreamReader isr = new InputStreamReader(fis);
      BufferedReader br = new BufferedReader(isr);
      StringBuilder sb = new StringBuilder();

      String lineTxt = null;
      while ((lineTxt = br.readLine()) != null) {
        sb.append(lineTxt);
      }
      fis.close();
      text = sb.toString();
    }
    catch (FileNotFoundException e) {
      Log.e("CODEMAO", "File not found: " + e.toString());
      text = null;
    }
    catch (IOException e) {
      Log.e("CODEMAO", "Can not read file: " + e.toString());
      text = null; } finally {
      if (fis != null)
        try {
          fis.close();
        } catch (Exception ignored) {
        }
    }
    return text;
  }

  public static String toJson(Object o)
  {
    try {
      return gson.toJson(o);
    }
    catch (Exception e) {
      Log.e("CODEMAO", "gson toJson met an error object:" + o);
    }
    return null;
  }

  /**
   * Deletes any existing file first. Returns true only after the bytes, encoded with the platform
   * default charset, are written. A null json throws inside the try and yields false.
   */
  public static boolean writeText(File fileName, String json)
  {
    boolean result = false;
    try {
      if (fileName.exists())
        fileName.delete();
      FileOutputStream fis = new FileOutputStream(fileName);
      try {
        fis.write(json.getBytes());
        result = true;
      } finally {
        fis.close();
      } } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }
}
