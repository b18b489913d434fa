package com.evdedor.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads one URL into the public Downloads folder, reports percent progress as strings, and
 * posts a notification that opens the file.
 */
public class DownloadFileAsync extends AsyncTask<String, String, File> {
  private static final String TAG = "DOWNLOAD";
  public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
  public static final int NOTIFICATION_ID = 2;

  private Context context;
  private ProgressDialog mProgressDialog;

  /**
   * The dialog is built here, so this must be constructed on the UI thread with an activity
   * context. Max 100 matches the percent values that are published.
   */
  public DownloadFileAsync(Context context) {
    this.context = context;
    mProgressDialog= new ProgressDialog(context);
    mProgressDialog.setMessage("Downloading file..");
    mProgressDialog.setIndeterminate(false);
    mProgressDialog.setMax(100);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.setCancelable(true);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    mProgressDialog.show();
  }

  @Override
  protected File doInBackground(String... aUrl) {
    File outputFile = null;
    try {

      URL url = new URL(aUrl[0]);

		/***** Get Connection Object and connect it *****/
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");

      //get the cookie for this URL from the cookie manager.
      CookieManager cookieManager = CookieManager.getInstance();
      // Sends the WebView's cookies so the download carries the same session as the page.
      String cookieString = cookieManager.getCookie(connection.getURL().toString());

      //set the cookie to the cookie string.
      if (cookieString != null) {
        connection.setRequestProperty("Cookie", cookieString);
      }

      connection.connect();

      /***** Get Header Information *****/
      String fileName = getFileName(connection);

      //this will be useful so that you can show a progress meter
      int lengthOfFile = connection.getContentLength();

      //create the new file, if it doesn't exist
      outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
              fileName);
      if (!outputFile.exists()) {
        outputFile.createNewFile();
      }
      // FileOutputStream truncates, so an existing file of the same name is overwritten.
      FileOutputStream fos = new FileOutputStream(outputFile);

      //define the InputStream
      InputStream inputStream = connection.getInputStream();

      //this is the total number of bytes read
      long total = 0;

      //create a buffer 1KB in size
      byte[] buffer = new byte[1024];
      int bufferLength;

      //read through the input buffer and write the contents to the file
      while((bufferLength = inputStream.read(buffer)) > 0) {

        //add up the size so we know how much is downloaded
        total += bufferLength;

        //report the progress
        publishProgress("" + (int)((total*100)/lengthOfFile));

        //write this buffer to the output stream
        fos.write(buffer, 0, bufferLength);
      }

      //close the output stream when complete //
      fos.close();
      inputStream.close();
      connection.disconnect();

    } catch (final Exception e) {
      Log.d("Downloader", "Download failed", e);
      // A failed download leaves no partial file and posts no notice.
      if (outputFile != null) {
        outputFile.delete();
        outputFile = null;
      }
    }

    return outputFile;
  }

  private String getFileName(HttpURLConnection connection) {
    String fileName = "wm-download-tmp";

    // Get the filename based on the following scenarios in this order:
    // 1.  Using the header field: Content-Disposition
    // 2.  Checking the URL for a filename parameter
    // 3.  Using the last path segment of the URL

    //get the complete URL
    String urlString = connection.getURL().toString();

    //get the content disposition header field, if present
    String headerField = connection.getHeaderField("Content-Disposition");

    if (headerField != null && headerField.contains("filename=")) {
      //parse the file name out of the header
      String filenameWord = "filename=";
      int index = headerField.indexOf(filenameWord);
      int indexFromIndex = headerField.indexOf(';', index);
      // Takes the text after "filename=" up to the next ';' or the end, without quotes.
      // "attachment; filename=\"report.pdf\"; x=1" gives "report.pdf".
      fileName = headerField.substring(index + filenameWord.length(), indexFromIndex > 0 ? indexFromIndex : headerField.length()).replace("\"", "");
    } else if (urlString.contains("filename")) {
      // assume there is a filename argument in the query string
      try {
        urlString = URLDecoder.decode(urlString, "UTF-8");
        // The name must be followed by '&'. "?filename=a.pdf&id=3" yields "a.pdf".
        Pattern fileNamePattern = Pattern.compile("filename=(.+?)&");
        Matcher match = fileNamePattern.matcher(urlString);
        if (match.find()) {
          fileName = match.group(1);
        }
      } catch (Exception ex) {
      }
    } else {
      // assume we can take the filename after the last slash in the path
      String path = connection.getURL().getPath();
      fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
    }

    // keep only the last segment so the file lands directly in the download folder
    fileName = new File(fileName).getName();
    // After stripping, "../../x.txt" is "x.txt". A name that is empty, "." or ".." falls back to
    // the default.
    if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
      fileName = "wm-download-tmp";
    }

    return fileName;
  }

  @Override
  protected void onProgressUpdate(String... progress) {
    Log.d("ANDRO_ASYNC", progress[0]);
    // Runs on the UI thread. progress[0] is always an integer string built in doInBackground.
    mProgressDialog.setProgress(Integer.parseInt(progress[0]));
  }

  @Override
  protected void onPostExecute(File file) {
    // dismiss the dialog after the file was downloaded
    mProgressDialog.dismiss();

    if (file != null) {
      try {
        // Orange light, on for 1500 ms and off for 500 ms.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
          .setSmallIcon(R.drawable.ic_launcher)
          .setLights(0xffa500, 1500, 500)
          .setContentTitle("WM File Download")
          .setContentText(file.getName());
        Intent resultIntent = new Intent(Intent.ACTION_VIEW);
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
        String mimeType = null;
        if (extension != null) {
          MimeTypeMap mime = MimeTypeMap.getSingleton();
          mimeType = mime.getMimeTypeFromExtension(extension);
        }

        Uri targetUri = Uri.fromFile(file);
        if (mimeType == null) {
          // If there was no mime-type, at least provide a generic one.
          mimeType = "*/*";
        }
        resultIntent.setDataAndType(targetUri, mimeType);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the parent activities declared for MainActivity in the manifest beneath the viewer
        // intent.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ID 2 differs from the push notification's 1, so the two never replace each other. Each
        // new download replaces the previous download notice.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
      } catch (Exception ex) {
        Log.e(TAG, "Could not post the download notice", ex);
      }
    }
  }
}
