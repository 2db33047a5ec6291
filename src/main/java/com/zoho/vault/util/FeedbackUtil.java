package com.zoho.vault.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import android.util.Patterns;

import com.zoho.vault.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

/**
 * Sends user feedback as a multipart form POST. The context is held statically and is set by
 * uploadFile.
 */
public class FeedbackUtil {

    private static final String TAG = "FeedbackUtil";
    private static final int BUFF_SIZE = 1024;
    private static final byte[] BUFFER = new byte[BUFF_SIZE];
    /**
     * Set only in uploadFile, so getPrimaryEmailId and writeFile use whatever context the last
     * upload passed in.
     */
    private static Context context;

    /**
     * Get the first device account name that looks like an email address.
     * @return the account name, or an empty string if none matches
     */
    public static String getPrimaryEmailId() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        String returnString = "";
        // This depends on uploadFile having already run, because that is what sets context.
        AccountManager accManager = AccountManager.get(context);
        Account[] accounts = accManager.getAccounts();
        for (Account account : accounts) {
            // The first matching account wins, so the order of getAccounts decides which address
            // is returned.
            if (emailPattern.matcher(account.name).matches()) {
                returnString = account.name;
                break;
            }
        }
        return returnString;
    }

    /**
     * Upload feedback to the servlet configured in the resources
     *
     * @param emailId used only when the signed-in user's email id is not available.
     * @param feedback,   to include in submit request
     * @return false if the upload failed with an exception, true otherwise
     */
    static public boolean uploadFile(String emailId, String feedback, String fileString, Context ctx) {


        boolean returnResult = false;
        DataOutputStream uploadWriter = null;
        InputStream inStream = null;
        context = ctx;

        try {

            String fromAddress = VaultDelegate.dINSTANCE.getUserEmailId();

            // The signed-in user's email takes priority. The emailId parameter fills in only when
            // that email is null or empty.
            if (fromAddress == null || fromAddress.equals("")) {
                fromAddress = emailId;
            }
            // A blank or whitespace-only feedback skips sending. The method still returns true in
            // that case.
            if (fromAddress != null && feedback != null && feedback.trim().length() != 0) {

                URL url = new URL(context.getString(R.string.feedback_url));
                URLConnection urlc = url.openConnection();
                urlc.setDoOutput(true);
                urlc.setDoInput(true);
                urlc.setUseCaches(false);

                // This marker must not occur in any field value or in fileString, or the server
                // will split the body wrongly.
                String boundary = "---------------------------7d226f700d0";
                urlc.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
                urlc.setRequestProperty("Cache-Control", "no-cache");
                uploadWriter = new DataOutputStream(urlc.getOutputStream());
                // The opening delimiter is written once here. After that, each part ends with the
                // delimiter line that opens the next one.
                uploadWriter.writeBytes("--" + boundary + "\r\n");

                // These values are encoded as UTF-8, like the file part.
                writeParam("subject", "Android App Feedback", uploadWriter, boundary);
                writeParam("fromAddress", fromAddress, uploadWriter, boundary);
                writeParam("informcustomer", "no", uploadWriter, boundary);
                writeParam("toAddress", context.getString(R.string.feedback_toaddress), uploadWriter, boundary);
                writeParam("todo", "upload", uploadWriter, boundary);
                writeParam("userMessage", feedback, uploadWriter, boundary);
                // fileString goes out twice, once inline as "body" and once as the attached file.
                // A null fileString throws here and makes the method return false.
                writeParam("body", fileString, uploadWriter, boundary);
                FeedbackUtil.writeFile(fileString, uploadWriter, boundary);
                uploadWriter.flush();

                // read the first byte of the response
                inStream = new BufferedInputStream(urlc.getInputStream());
                // Reading from the response makes the connection finish the request. Only the
                // first byte is read, and its value is just logged.
                int res = inStream.read();

                if (res != -1) {
                    Log.e(TAG, String.valueOf(res));
                }
            }
            // This is reached whether or not anything was sent. Only an exception leaves the
            // result false.
            returnResult = true;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (uploadWriter != null) {
                try {
                    uploadWriter.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return returnResult;
    }

    /**
     * write a form param to the servlet
     *
     * @param paramName name of the form field
     * @param paramValue value of the form field
     * @throws IOException if writing to the stream fails
     */
    private static void writeParam(String paramName, String paramValue, DataOutputStream out, String boundary) throws IOException {
        // Each part is a header, a blank line, then the value, and it is ended by the next
        // delimiter.
        out.writeBytes("content-disposition: form-data; name=\"" + paramName + "\"\r\n\r\n");
        out.write(paramValue.getBytes("UTF-8"));
        out.writeBytes("\r\n--" + boundary + "\r\n");
    }

    /**
     * write a file to the servlet
     *
     * @param fileString to upload
     */
    private static void writeFile(String fileString, DataOutputStream out, String boundary) throws IOException {

        int amountRead;
        InputStream iStream = null;

        try {
            // The filename comes from resources, and the content is always labeled as raw bytes.
            out.writeBytes("content-disposition: form-data; name=\"uploadfile\"; filename=\"" + context.getString(R.string.feedback_filename) + "\"\r\n");
            out.writeBytes("content-type: application/octet-stream\r\n\r\n");
            iStream = new ByteArrayInputStream(fileString.getBytes("UTF-8"));
            while (true) {
                // BUFFER is a single static array shared by all calls. The lock keeps concurrent
                // uploads from overwriting each other's chunk between the read and the write.
                synchronized (BUFFER) {
                    if ((amountRead = iStream.read(BUFFER)) != -1) {
                        out.write(BUFFER, 0, amountRead);
                    } else {
                        break;
                    }
                }
            }
            // This trailing delimiter is the last thing written to the body.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
        } finally {
            try {
                if (iStream != null) iStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception while closing inputstream: " + e.getMessage());
            }
        }
    }
}
