/*
 * Shows a local web page on a second display and feeds it the paths of picture files from two
 * folders on external storage. The constructor makes sure the folder tree exists and leaves `path`
 * pointing at its `secondScreen` folder, which `loadPicture` later reads from. After the page
 * loads, the folder contents are pushed into page variables and then `showLargePicture()` is
 * called. `execScript` lets other code pass JSON to the page's `execScript` function.
 */
package com.synetix;

import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.json.JSONObject;

/**
 * Presentation on the secondary display of the T2.
 */
public class ScreenPresentation extends Presentation {
	String TAG = "console.T2";
	String path = "";
	WebView webview;
	private Context context;
	public ScreenPresentation(Context outerContext, Display display) {
		super(outerContext, display);
		this.context = outerContext;

		// Builds <external storage>/SyneTix/secondScreen with Small and Large inside, one level at a
		// time, since createFolder uses mkdir, which makes no parent folders.
		path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SyneTix";
		File tDataPath = new File(this.path);
		// check if it exists
		if (!tDataPath.exists()) {
			createFolder(this.path);
		}

		// From here on `path` stays at the `secondScreen` folder, and `loadPicture` appends
		// `Small` or `Large` to it.
		path += File.separator + "secondScreen";
		tDataPath = new File(this.path);
		// check if it exists
		if (!tDataPath.exists()) {
			createFolder(this.path);
		}
		tDataPath = new File(this.path + File.separator + "Small");
		if (!tDataPath.exists()) {
			createFolder(this.path + File.separator + "Small");
		}
		tDataPath = new File(this.path + File.separator + "Large");
		if (!tDataPath.exists()) {
			createFolder(this.path + File.separator + "Large");
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_layout);
		webview = findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setDomStorageEnabled(true); // Set local storage
		webSettings.setDatabaseEnabled(true);   
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);           
		webSettings.setAppCacheEnabled(true);             
		webSettings.setAllowFileAccess(true);
		String databasePath = getContext().getCacheDir().getAbsolutePath() + "/T2";
		webSettings.setAppCachePath(databasePath);// app cache path
		setContentView(webview);

		webview.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
					// Both list updates are posted to the view's queue before the
					// `showLargePicture` call below, so the arrays are assigned before that call
					// runs.
					loadPicture("Large");
					loadPicture("Small");
					webview.post(new Runnable() {
							@Override
							public void run() {
								webview.loadUrl("javascript:showLargePicture();");
							}
					});
		    }
		});

		webview.loadUrl("file:///android_asset/www/T2.html");
	}

	private void loadPicture(String folder) {
		String folderPath = path + File.separator + folder;
		String fileNames = "";
		File directory = new File(folderPath);
		File[] files = directory.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
	    	if (files[i].isFile()) {
	    		fileNames += (fileNames.length() > 0 ? "," : "") + jsString("file:///" + files[i].getPath());
	    	}
			}

			if (files.length > 0) {
				final String pictureList = fileNames;
				webview.post(new Runnable() {
						@Override
						public void run() {
							webview.loadUrl("javascript: " + folder.toLowerCase() + "Pictures = [" + pictureList + "]");
						}
				});
			}
		}
	}

	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	/**
	 * Must be called only after `onCreate`, since `webview` is null until then. Posting to the
	 * view lets this be called from any thread.
	 */
	public void execScript(final JSONObject json) {
		webview.post(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:execScript(" + json.toString() + ")");
				}
		});
	}

  /**
   * Creates one folder level with `mkdir` if it is absent; a failure is not reported.
   */
  private void createFolder(String path) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      File tDataPath = new File(path);
      // check if it exists
      if (!tDataPath.exists()) {
          // create a file
          tDataPath.mkdir();
      }
    } else {
      File tDataPath = new File(path);
      if (!tDataPath.exists()) {
          tDataPath.mkdir();
      }
    }
  }
}
