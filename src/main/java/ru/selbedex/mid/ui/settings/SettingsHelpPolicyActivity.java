/*
 * Shows either the privacy policy or the personal data consent text in a WebView, chosen by
 * whether the launching Intent's data URI has the scheme "mid.link.policy". When online, the text
 * is requested from Service and the answer comes back through success or failed. When offline, or
 * when the server returns a non-zero error code, failed loads the copy saved earlier to a local
 * file. Either way showWebView wraps the body text with the CSS from the "style.css" asset. Once
 * the page finishes loading, the body is written back to that file so a later offline visit can
 * show it.
 */
package ru.selbedex.mid.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.MainActivity;

public class SettingsHelpPolicyActivity extends BaseActivity implements ServiceHandler {

  public static final String TITLE_POLICY = "Политика конфиденциальности";
  public static final String TITLE_PERSONAL = "Согласие";
  private ProgressBar mProgressBar;
  private WebView mWebView;
  private String mWebViewText = "";
  private File mFile;

  private String mHtmlStyle = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_settings_help_policy);
    super.onCreate(savedInstanceState);
    String scheme = getIntent().getData() == null ? null : getIntent().getData().getScheme();
    String fileName;
    // Any other scheme, or no data URI at all, selects the consent document.
    if (scheme != null && scheme.equals("mid.link.policy")) {
      fileName = "info_policy_content.html";
      if (getSupportActionBar() != null) getSupportActionBar().setTitle(TITLE_POLICY);
    } else {
      fileName = "info_personal_content.html";
      if (getSupportActionBar() != null) getSupportActionBar().setTitle(TITLE_PERSONAL);
    }

    // Each document has its own file, so the two texts never overwrite each other.
    mFile = new File(getStoragePath(getApplicationContext(), "files"), fileName);

    mWebView = findViewById(R.id.contentView);

    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
    mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    mWebView.getSettings().setLoadsImagesAutomatically(true);

    mProgressBar = findViewById(R.id.pbPolicy);

    InputStream is = null;
    try {
      is = getAssets().open("style.css");
      // The whole asset is read into mHtmlStyle before any request starts, because
      // generateHtmlText inlines it into every page it builds.
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      mHtmlStyle = new String(buffer);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }

    if (!NetworkHelper.isConnected(this)) {
      // failed(null) takes the cached-file path without making any request.
      failed(null);
    } else {
      final Service service = Service.getInstance(getApplicationContext());
      if ("mid.link.policy".equals(scheme)) {
        service.getPolicy(this);
      } else {
        service.getPersonal(this);
      }
    }
  }

  private void showWebView() {
    // The client set below gets onPageFinished for this load, which hides the progress bar, shows
    // the WebView and writes the text to the file.
    mWebView.loadDataWithBaseURL("file:///data/data/ru.selbedex.mid/cache/", generateHtmlText(), "text/html", "UTF-8", null);
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        mProgressBar.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        saveHtmlToFile();
      }
    });
  }

  /**
   * Only the body comes from the server or the file; e.g. body "<p>A</p>" yields a page whose head
   * holds a <style> block with the asset CSS and whose body holds <p>A</p>.
   */
  private String generateHtmlText() {
    return "<html>\n" +
        "<head>\n" +
        "<style type=\"text/css\">\n" +
        mHtmlStyle +
        "</style>\n" +
        "</head>\n" +
        "<body>\n" +
        mWebViewText +
        "</body>\n" +
        "</html>";
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.clear();
    return true;
  }

  @Override
  protected void startDefaultActivity() {
    startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    // Brings MainActivity forward with CLEAR_TOP, opens SettingsConnectionActivity above it, then
    // closes this screen.
    startActivity(new Intent(this, SettingsConnectionActivity.class));
    finish();
  }

  @Override
  public void success(Object result) throws JSONException {
    // The reply is expected as a JSON string; a missing "error_code", "data" or "text" throws
    // JSONException to the caller.
    JSONObject jsonObject = new JSONObject((String) result);
    int code = jsonObject.getInt("error_code");
    if (code == 0) {
      JSONObject data = jsonObject.getJSONObject("data");
      mWebViewText = data.getString("text");
      showWebView();
    } else {
      // A server-side error is handled like a network failure: the saved copy is shown.
      failed(null);
    }
  }

  @Override
  public void failed(String description) {
    StringBuilder html = new StringBuilder();
    // Without a file, or with an empty one, mWebViewText keeps its current value, which is ""
    // unless success set it, so the page shows only the style and that empty body is then written
    // to the file.
    if (mFile.exists()) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new FileReader(mFile));
        String str;
        while ((str = br.readLine()) != null) {
          // Lines are re-joined with '\n', so the text read back equals the saved text apart from
          // a trailing newline.
          html.append(str).append('\n');
        }
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      } finally {
        IOUtils.closeQuietly(br);
      }
    }

    if (!TextUtils.isEmpty(html)) {
      mWebViewText = new String(html);
    }
    showWebView();
  }

  private void saveHtmlToFile() {
    new AsyncTask<Void, Void, Void>() {
      private ProgressDialog progressDialog;

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Void doInBackground(Void... params) {
        try {
          FileOutputStream out = new FileOutputStream(mFile);
          // Only the body text is stored, not the wrapped page, which is why failed can hand it
          // straight to showWebView; getBytes uses the platform default charset, and write errors
          // are only printed.
          out.write(mWebViewText.getBytes());
          out.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
      }
    }.execute();
  }
}
