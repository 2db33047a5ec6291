/*
 * Downloads an image over HTTPS with the user's auth token and caches it as user.png in a vault
 * folder under the app's files directory. The bitmap is then passed to
 * PassphraseActivity.setImage. Any failure in connecting, decoding or writing results in null
 * being passed.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zoho.vault.activities.PassphraseActivity;
import com.zoho.vault.util.VaultUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

	Context con;
	VaultUtil vaultUtil = VaultUtil.INSTANCE;

	public ImageDownloaderTask(Context context) {
		con = context;
	}

	@Override
	protected Bitmap doInBackground(String... param) {
		return downloadBitmap(param[0]);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		((PassphraseActivity) con).setImage(result);
	}

	private Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		try {
			InputStream is = null;
			URL url1 = new URL(url);
			// The cast throws for a non-HTTPS URL, and the outer catch turns that into null.
			HttpsURLConnection urlConnection = (HttpsURLConnection) url1
					.openConnection();
			urlConnection.setRequestProperty("User-Agent",
					vaultUtil.getHeaderInfo());
			urlConnection.setRequestProperty("Authorization",
					"Zoho-authtoken " + vaultUtil.getAuthToken());
			// Both limits are in milliseconds, so connecting and each read may take up to ten
			// seconds.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			// Any status other than 200 leaves bitmap null without reading the body.
			if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				FileOutputStream fos = null;
				try {
					is = urlConnection.getInputStream();
					// decodeStream returns null for undecodable data; compress then throws, and
					// the inner catch sets bitmap to null.
					bitmap = BitmapFactory.decodeStream(is);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the platform ignores the quality value 40.
					bitmap.compress(Bitmap.CompressFormat.PNG, 40, baos);
					// Cache the user image in the app's private files
					File cacheFile = new File(
							((PassphraseActivity) con).getFilesDir(), "vault");
					// mkdir returns false when the folder already exists, which is ignored;
					// user.png is then overwritten.
					cacheFile.mkdir();
					File userImage = new File(cacheFile, "user.png");
					fos = new FileOutputStream(userImage);
					fos.write(baos.toByteArray());
				} catch (Exception e) {
					e.printStackTrace();
					bitmap = null;
				} finally {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}
}
