/*
 * Singleton in-memory map from string keys to MD5 strings, backed by a properties file named
 * .md5Cache in the working directory. The file is read once, when the class creates its instance;
 * load errors leave the cache empty without notice. Changes reach disk only when save is called,
 * and save rewrites the whole file.
 */
package unlimited.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Md5Cache {

  /**
   * The instance is created eagerly, so the null check in getInstance normally never builds a
   * second one.
   */
  private static Md5Cache instance = new Md5Cache();
  private File            cacheFile;
  private Properties      cache    = null;

  private Md5Cache() {

    FileInputStream in = null;
    cacheFile = new File(".md5Cache");

    cache = new Properties();

    if (cacheFile.exists()) {
      try {
        in = new FileInputStream(cacheFile);
        cache.load(in);
      } catch (FileNotFoundException e) {

      } catch (IOException e) {

      } finally {

        try {
          if (in != null)
            in.close();
        } catch (IOException e1) {
          System.out.println("Could not close " + cacheFile.getName());
        }
      }

    }

  }

  public synchronized static Md5Cache getInstance() {
    if (instance == null)
      instance = new Md5Cache();
    return instance;
  }

  public synchronized void clear() {
    cache.clear();
  }

  public synchronized void remove(String key) {
    cache.remove(key);
  }

  public synchronized void put(String key, String md5) {
    cache.put(key, md5);
  }

  public synchronized void save() {

    FileOutputStream out;

    try {
      out = new FileOutputStream(cacheFile);
      // store writes every current entry together with this comment line; the absolute path is
      // then printed.
      cache.store(out, "FileCatalyst MD5 cache");
      out.close();
      System.out.println(cacheFile.getAbsolutePath());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  public synchronized boolean contains(String key) {
    return cache.containsKey(key);
  }

  public synchronized String lookup(String file) {
    // Call contains first, because Properties.get returns null for an absent key and calling
    // toString on it throws NullPointerException.
    return cache.get(file).toString();
  }

}
