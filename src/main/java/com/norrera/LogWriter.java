/*
 * Writes log text from the web layer into daily files under SyneTix/Log on external storage, and
 * deletes older files. The constructor creates both folders. write appends to the file named after
 * today and answers the current _callback, while del removes files by name order and sends no
 * answer.
 */
package com.norrera;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;

public class LogWriter {
  
  String TAG = "Web Console";
  String _path;
  /**
   * BCC replaces this before each call, so write answers the call that asked for it.
   */
  CallbackContext _callback;

  public LogWriter(CallbackContext callback) {
    _callback = callback;

    String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyneTix";
    // mkdir creates only one level, so SyneTix must exist before Log is created.
    createFolder(folder);

    _path = folder + "/Log/";
    createFolder(_path);
  }

  void del(String lastday) {
    String lastFileName = lastday + ".txt";

    File dir = new File(_path);

    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        File temp = new File(dir, children[i]);

        // Names compare as strings, so with lastday "b" the files a.txt and b.txt are deleted and
        // c.txt is kept.
        if (temp.isFile() && temp.getName().compareTo(lastFileName) <= 0) {
          Log.i(TAG, "file deleted: " + temp.getName());
          temp.delete();
        }
      }
    }
  }

  void write(String today, String data) {
    String _file = _path + today + ".txt";

    try {
      File base = new File(_path).getCanonicalFile();
      File target = new File(_file).getCanonicalFile();
      // Canonical paths resolve .. and links, so a today value such as "../x" lands outside Log
      // and is refused.
      if (!target.getPath().startsWith(base.getPath() + File.separator)) {
        Log.e("tag", "Invalid log file name: " + today);
        _callback.error("Invalid log file name: " + today);
        return;
      }
      // Opened in append mode; data is encoded with the platform default charset.
      OutputStream out = new FileOutputStream(target, true);
      out.write(data.getBytes());
      out.flush();
      out.close();
      _callback.success();
    } catch (IOException e) {
      Log.e("tag", "Failed to write file: " + _file, e);
      _callback.error(e.getMessage());
    }
  }

  @SuppressWarnings("deprecation")
  private void createFolder(String path) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      File tDataPath = new File(path);
      if (!tDataPath.exists())
        tDataPath.mkdir();

    } else {
      File tDataPath = new File(path);
      if (!tDataPath.exists())
        tDataPath.mkdir();
    }
  }
}
