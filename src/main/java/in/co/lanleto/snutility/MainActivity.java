/*
 * Logs an agent into a web portal, copies the agent's policy list into the local Policies table,
 * then uploads that table as JSON. clickFuncDownloadData builds the shared HTTP client and starts
 * the login task. That task either reuses a stored access token or opens an OTP dialog, whose
 * verify task fetches a token. Either path starts the download task, whose Insert_Data fills the
 * table and starts the backup task. Request bodies pass through encodeRequest with RSA-encrypted
 * secrets, and replies through decode. DIALOG_Download_PROGRESS is the shared state that tells
 * onCreateDialog which progress message to show.
 */
package in.co.lanleto.snutility;

import GlobalFunctions.GeneralClass;
import GlobalFunctions.ShareData;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ks.sqlite.helper.DBHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and replaced by the backup task; the download and login tasks also call its
     * ConvertToSQLiteDate on dates before they are encrypted or sent.
     */
    DBHelper dbhelper;
    /**
     * Writable handle; Insert_Data and the backup task each reopen it before use, and Insert_Data
     * runs every insert and update through it.
     */
    private SQLiteDatabase db;
    SQLiteDatabase Sdb;
    GeneralClass GenClass;
    String sAgncyType;
    String sAgencyCode;
    /**
     * Per-row scratch values. Insert_Data fills them for each downloaded row before binding them
     * to SQL, and the backup task refills them from each cursor row, so they only hold the row in
     * progress.
     */
    String PolicyNo, InsurdName, Age, sDOC, sPlan, Term, PPT, sSum,
            sMode, Premium, sStatus, sFUP, sMaturity, sPolicyStatus,
            sMobile, sAddress, sNominee, sNomineeRelation, sComm, sTotalPrem, sPaidUp, sBonus, sSurValue, sLoanValue;

    String ErrorMessage = "";
    public static String FlagActive;
    /**
     * Set to "NB" by clickFuncDownloadData; the login and verify tasks start the download only for
     * "NB" or "FUP", and the download task's messages and dialog state branch on it.
     */
    public static String FlagOption = "";
    public static String sFlagUpdate = "";
    public static String sPolicyNo = "";
    String AgencyCode = "", Password = "";
    private ProgressDialog mProgressDialog;
    String DOB;
    String strPaggingCount;
    /**
     * Named values for DIALOG_Download_PROGRESS; onCreateDialog treats 0 as no dialog and 1 as the
     * login spinner.
     */
    public static final int DIALOG_LOGIN_PROGRESS = 0;
    public static final int DIALOG_OTP_PROGRESS = 1;
    /**
     * Current dialog state read by onCreateDialog: 0 none, 1 login, 2 OTP check, 3 new policies, 4
     * FUP policies, 5 and 6 the text in sDownloadMessage. Tasks set it, sometimes from background
     * threads, before calling showDialog.
     */
    public static int DIALOG_Download_PROGRESS;
    /**
     * Agency code read from the login field by the backup task and written into every JSON record.
     */
    public static String SA_AgencyCode;
    String sDOB = "", fromDate = "", toDate = "";
    /**
     * Year and month of the previous due date, worked out by Insert_Data from the first unpaid
     * date and the payment mode.
     */
    int iYr = 0, iMm = 0;
    /**
     * yyyyMMdd text stored in the sOldFup column for the row Insert_Data is writing.
     */
    public String sOldFup = "";
    LinearLayout LayPassword, layLinks;
    EditText txtAgencyCode, txtPwd, txtMPIN, txtDOB, txtOTP;
    /**
     * OTP text read when the dialog's submit button is pressed; the verify task reads the field's
     * view again when it builds its request.
     */
    public static String m_Text_OTP;
    Button btnSave;
    CheckBox chkpass;
    /**
     * Default shared preferences, holding the access token under "Accesstoken" and the base URL
     * under "PortalURL". The editor is made in clickFuncDownloadData and used by the verify task
     * to save a new token, so that method must run first.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    String strPolicy = "";
    TextView lblProgress;
    ProgressBar pg;
    String Maturity[], MarriageDate[], Nominee[];
    /**
     * Message shown by dialog states 5 and 6.
     */
    public String sDownloadMessage = "";
    /**
     * Parallel arrays filled by the download task at index iRec, one slot per policy. A reply with
     * more than 100000 policies runs past their end, and the download then ends in its catch.
     */
    String strStatus[] = new String[100000];
    String Address[] = new String[100000];
    String DOBDate[] = new String[100000];
    String sAge[] = new String[100000];
    String strPayMode[] = new String[100000];
    String strInsName[] = new String[100000];
    String strPlan[] = new String[100000];
    String strTerm[] = new String[100000];
    String strPolicyNo[] = new String[100000];
    String strDOC[] = new String[100000];
    String strPremium[] = new String[100000];
    String strFUP[] = new String[100000];
    String strPropAge[] = new String[100000];
    String sPolicy[] = new String[100000];
    String sMob[] = new String[100000];
    String NomineeName[] = new String[100000];
    String NomineeNameRel[] = new String[100000];
    String strSA[] = new String[100000];
    String[] strPPT = new String[100000];
    /**
     * Base URL that every request path is appended to; read from preferences with the portal
     * address as default.
     */
    String StrURLStrtWith = "";
    String ast = "";
    String curDate = "";
    /**
     * Last encoded request body, shared by the login and verify tasks.
     */
    String enc_request_text = "";
    Context context;
    String sFlagFullName;
    /**
     * Task fields; onCancelled of the download task calls cancel on asyncTask.
     */
    AsyncTaskPolicyList asyncTask = null;
    AsyncTaskAskLoginOTPVerify asyncTaskOTP = null;
    /**
     * Counters shared by the tasks. iRec is the number of rows parsed from the last reply and
     * bounds the Insert_Data loop; iImportDone becomes 1 only when Insert_Data has written every
     * row.
     */
    int idone = 0, iCurrentNo = 0, iFUPCount = 0, iNewCount = 0, iNoOfRec = 0, iRec = 0, iRowCnt = 0, iTotalCount = 0, iWaitTime = 0, iImportDone = 0;
    public static int iAvaiable;

    Connection.Response login;
    Document doc;
    Map<String, String> loginCookies;
    String url, getURL;
    /**
     * Raw or decoded text of the last reply; the backup task sets it to "200" to tell its
     * onPostExecute to upload.
     */
    String responseText = "";
    /**
     * strAccesstoken holds "0" when there is no token. The login task tries the stored token only
     * when it is longer than 3 characters, and skips the OTP only when it is longer than 10.
     * strIdamId and strOtpReference come from the login reply and go back in the OTP request.
     */
    String sessionID = "", strAccesstoken = "", strIdamId = "", strLogin = "";
    /**
     * strResponse carries an outcome text from doInBackground to onPostExecute in the login and
     * verify tasks.
     */
    String strLoginType = "", strOTP = "", strOtpReference = "", strPassword = "", strResponse = "", userAgent = "";
    /**
     * Alphabet for encode and decode: 64 symbols, capitals, then small letters, then digits, then
     * '+' and '/'. Each output symbol is picked by a 6-bit group; '=' at 64 marks padding.
     */
    static String _keyStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    /**
     * Base64 X.509 RSA public key that rsaencrypt uses for the password and the search parameters.
     */
    String publickey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCekzvHH/LTpqfuf2928s/X9XP1mu/QNysoZaIAzRUPtL0CYpjeWM734nNFrvs1hZ1Ql7NG3pwKEm6+A28//vmQZr67l5tkQ6KX3A7ZSuNfHeoWLALEb/c5rDgCDNj6Cluunp/8/7UgR82kDf9zebj8kcQRAGS346aJL8Svt8JZHQIDAQAB";
    /**
     * NBLoginID, NBLoginPass and NBDOB hold the credentials from the last validated form; NBDOB
     * has its separators removed.
     */
    String NBLoginID = "00", NBLoginPass, NBDOB;
    HttpGet get;
    HttpResponse responseGet;
    HttpEntity resEntityGet;
    /**
     * HTTP client built in clickFuncDownloadData and shared by the login, verify and download
     * tasks, so it must exist before any of them runs.
     */
    CloseableHttpClient client;
    ShareData shareData;

    int SMSOption;

    /**
     * Creates the progress dialog and opens the database. An IOException from createDataBase is
     * only printed, and the writable database is then opened anyway.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mProgressDialog = new ProgressDialog(this);
        DIALOG_Download_PROGRESS = 0;

        dbhelper = new DBHelper(this);
        try {
            dbhelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        db = dbhelper.getWritableDatabase();
    }

    /**
     * Starts the backup on its own: the current Policies table is read, turned into JSON and
     * uploaded, with no login or download. The task's onPreExecute moves the dialog state from 0
     * to 5.
     */
    public void clickFuncJeevanbizz(View v) {
        DIALOG_Download_PROGRESS = 0;
        asyncTaskDatabasebkp = new AsyncTaskPolicyBackup();
        new AsyncTaskPolicyBackup().execute("");
    }

    /**
     * Checks the form, stores the credentials, builds the HTTP client and starts the login task.
     * An empty field or a date shorter than 8 characters shows a toast and returns before any
     * network work.
     */
    public void clickFuncDownloadData(View v) {
        try {
            // The flag must be "NB" for the login and verify tasks to go on to the download.
            FlagOption = "NB";
            AgencyCode = ((EditText) findViewById(R.id.TxtNBUserName)).getText().toString();
            Password = ((EditText) findViewById(R.id.TxtNBUserPwd)).getText().toString();
            sDOB = ((EditText) findViewById(R.id.TxtNBUserDOB)).getText().toString();

            if (AgencyCode == "" || AgencyCode.equals("")) {
                Toast.makeText(getApplicationContext(), "Please Enter Agency Code", Toast.LENGTH_LONG).show();
                return;
            } else if (Password == "" || Password.equals("")) {
                Toast.makeText(getApplicationContext(), "Please Enter Password", Toast.LENGTH_LONG).show();
                return;
            } else if (sDOB == "" || sDOB.equals("")) {
                Toast.makeText(getApplicationContext(), "Please Enter sDOB", Toast.LENGTH_LONG).show();
                return;
            } else if ((sDOB.length() < 8)) {
                Toast.makeText(getApplicationContext(), "Please Enter Valid Date (DDMMYYYY)", Toast.LENGTH_LONG).show();
                return;
            }

            NBLoginID = AgencyCode;
            NBLoginPass = Password;
            NBDOB = sDOB;
            // Turns slashes and dashes into spaces and then drops every space: "01-02-1980"
            // becomes "01021980".
            NBDOB = NBDOB.replace('/', ' ').replace('-', ' ').trim().replaceAll(" ", "");
            fromDate = "01/01/1980";
            toDate = "01/01/2030";

            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            editor = prefs.edit();
            // The default "0" is shorter than 4 characters, so without a saved token the login
            // task skips validating one and goes straight to the full login.
            strAccesstoken = prefs.getString("Accesstoken", "0");
            // A saved "PortalURL" replaces the default base for every request path.
            StrURLStrtWith = prefs.getString("PortalURL", "https://ebiz.licindia.in");

            // The login and verify tasks store the login details and token through ShareData, so
            // they need this object made first.
            shareData = new ShareData(getApplicationContext());

            mProgressDialog = new ProgressDialog(this);
            DIALOG_Download_PROGRESS = 0;
            RequestConfig.Builder requestBuilder = null;

            // Timeouts in milliseconds: 30 s to get a pooled connection, 30 s to connect and 60 s
            // of silence while reading. Up to 10 redirects are followed, and a redirect back to a
            // URL already visited is refused.
            try {
                requestBuilder = RequestConfig.custom();
                requestBuilder = requestBuilder.setCircularRedirectsAllowed(false);
                requestBuilder = requestBuilder.setConnectionRequestTimeout(30000);
                requestBuilder = requestBuilder.setConnectTimeout(30000);
                requestBuilder = requestBuilder.setMaxRedirects(10);
                requestBuilder = requestBuilder.setSocketTimeout(60000);

                // Uses the default TLS context with the browser-compatible hostname verifier; the
                // two nulls leave protocols and cipher suites at their defaults.
                SSLConnectionSocketFactory f = new SSLConnectionSocketFactory(
                        SSLContexts.createDefault(),
                        null,
                        null,
                        SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
                );

                // Automatic retries are off, so a failed request is not sent again by the client
                // and the failure reaches the task's catch.
                client = HttpClientBuilder.create().disableAutomaticRetries().setSSLSocketFactory(f).setDefaultRequestConfig(requestBuilder.build()).build();

                // Its onPreExecute sees the state 0 set above, so no dialog opens at this point.
                AsyncTaskAskLoginOTP asyncTask = new AsyncTaskAskLoginOTP();
                asyncTask.execute("");
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the base64 text into an X.509 key spec and builds an RSA key from it. The Java
     * Base64 decoder is used from API 26 and the platform decoder below that. An unknown algorithm
     * or a bad spec returns null, and rsaencrypt then passes that null to cipher.init. Malformed
     * base64 throws from the decoder.
     */
    public PublicKey getPublicKey(String base64PublicKey) {
        try {
            X509EncodedKeySpec keySpec;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey.getBytes()));
            } else {
                keySpec = new X509EncodedKeySpec(android.util.Base64.decode(base64PublicKey.getBytes(), android.util.Base64.NO_WRAP));
            }
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts the default-charset bytes of str with RSA and PKCS#1 v1.5 padding, then returns the
     * cipher text as base64 with no line breaks. The padding is random, so the same input gives a
     * different result on each call. doFinal rejects an input longer than the key's modulus length
     * minus 11 bytes.
     */
    public String rsaencrypt(String str, String publicKey) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        PublicKey key = getPublicKey(publicKey);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encoded;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            encoded = Base64.getEncoder().encode(cipher.doFinal(str.getBytes()));
        } else {
            encoded = android.util.Base64.encode(cipher.doFinal(str.getBytes()), android.util.Base64.NO_WRAP);
        }
        return new String(encoded);
    }

    /**
     * Encodes a request body in three steps: base64 of its UTF-8 form, then reversed, then base64
     * again. For "Man" the first step gives "TWFu", the reversal "uFWT" and the second step
     * "dUZXVA". decode undoes the steps in the opposite order.
     */
    public static String encodeRequest(String input) {
        return encode(reverseString(encode(input)));
    }

    // public method for encoding
    public static String encode(String input) {
        // Base64-encodes the UTF-8 form of input with _keyStr, three characters to four symbols,
        // treating each character of the UTF-8 text as one byte. A trailing pair gives three
        // symbols and a single character gives two, with no "=" padding. "Ma" gives "TWE" where
        // padded base64 would be "TWE=".
        String output = "";
        int chr1, chr2, chr3, enc1, enc2, enc3, enc4;
        int i = 0;
        input = _utf8_encode(input);
        while (i < input.length()) {
            if (input.length() >= i + 3) {
                // Splits 24 bits into four 6-bit indexes. For "Man" (77, 97, 110): 77>>2=19 gives
                // "T", (1<<4)|(97>>4)=22 gives "W", (1<<2)|(110>>6)=5 gives "F" and 110&63=46
                // gives "u".
                chr1 = Character.codePointAt(input, i++);
                chr2 = Character.codePointAt(input, i++);
                chr3 = Character.codePointAt(input, i++);
                enc1 = chr1 >> 2;
                enc2 = ((chr1 & 3) << 4) | (chr2 >> 4);
                enc3 = ((chr2 & 15) << 2) | (chr3 >> 6);
                enc4 = chr3 & 63;

                if (Double.valueOf(chr2).isNaN()) {
                    enc3 = enc4 = 63;
                } else if (Double.valueOf(chr3).isNaN()) {
                    enc4 = 63;
                }
                output = output +
                        _keyStr.charAt(enc1) + _keyStr.charAt(enc2) +
                        _keyStr.charAt(enc3) + _keyStr.charAt(enc4);
            } else if (input.length() >= i + 2) {
                // Two bytes left: 16 bits fill three symbols, and the last symbol has its two low
                // bits zero.
                chr1 = Character.codePointAt(input, i++);
                chr2 = Character.codePointAt(input, i++);
                output = output +
                        _keyStr.charAt(chr1 >> 2) + _keyStr.charAt(((chr1 & 3) << 4) | (chr2 >> 4)) +
                        _keyStr.charAt((chr2 & 15) << 2);
            } else {
                // One byte left: two symbols, and the second has its four low bits zero.
                chr1 = Character.codePointAt(input, i++);
                output = output +
                        _keyStr.charAt(chr1 >> 2) + _keyStr.charAt((chr1 & 3) << 4);
            }
        }
        return output;
    }

    // UTF-8 encoding
    public static String _utf8_encode(String string) {
        // Turns each char code into one, two or three chars holding UTF-8 byte values, after
        // changing CRLF to LF. For "é" (233): (233>>6)|192=195 and (233&63)|128=169, so it becomes
        // chars 195 and 169. Codes from 2048 up take the three-char form.
        string = string.replaceAll("\r\n", "\n");
        String utftext = "";
        for (int n = 0; n < string.length(); n++) {
            int c = Character.codePointAt(string, n);
            if (c < 128) {
                utftext = utftext +
                        fromCharCode(c);
            } else if ((c > 127) && (c < 2048)) {
                utftext = utftext +
                        fromCharCode((c >> 6) | 192);
                utftext = utftext +
                        fromCharCode((c & 63) | 128);
            } else {
                utftext = utftext +
                        fromCharCode((c >> 12) | 224);
                utftext = utftext +
                        fromCharCode(((c >> 6) & 63) | 128);
                utftext = utftext +
                        fromCharCode((c & 63) | 128);
            }
        }
        return utftext;
    }

    /**
     * Joins the given code points into a string. A code point above 0xFFFF adds a surrogate pair,
     * so the capacity given is only a starting size.
     */
    public static String fromCharCode(int... codePoints) {
        StringBuilder builder = new StringBuilder(codePoints.length);
        for (int codePoint : codePoints) {
            builder.append(Character.toChars(codePoint));
        }
        return builder.toString();
    }

    /**
     * Returns str reversed; a null str throws from length().
     */
    public static String reverseString(String str) {
        if (str.length() > 0) {
            str = new StringBuilder(str).reverse().toString();
        } else {
            str = "";
        }
        return str;
    }

    /**
     * Replies are decoded with the same two-pass decode, so a reply must be in the form that
     * encodeRequest produces.
     */
    public static String decodeResponse(String input) throws Exception {
        return decode(input);
    }

    /**
     * Reverses encodeRequest: base64-decodes, reverses, then base64-decodes again. The loop allows
     * 62 passes but breaks on the second whenever the first gave text. If the first pass is empty,
     * every pass stays empty and "" is returned after 62. No UTF-8 decoding is done, so each
     * non-ASCII character comes back as its separate byte values.
     */
    public static String decode(String input) {
        String _decode = "";
        for (int i = 0; i < 62; i++) {
            // Drops every character outside the alphabet, such as line breaks, so groups of four
            // stay aligned.
            input = input.replaceAll("[^a-zA-Z0-9+/=]", "");
            int chr1, chr2, chr3, enc1, enc2, enc3, enc4;
            ArrayList<String> chars = new ArrayList<String>();
            for (int j = 0; j < input.length(); j = j + 4) {
                // A last group shorter than four symbols reads past the end; the caught index
                // error counts each missing symbol as 0.
                try {
                    enc2 = _keyStr.indexOf(input.charAt(j + 1));
                } catch (Exception ex) {
                    enc2 = 0;
                }
                try {
                    enc3 = _keyStr.indexOf(input.charAt(j + 2));
                } catch (Exception ex) {
                    enc3 = 0;
                }
                try {
                    enc4 = _keyStr.indexOf(input.charAt(j + 3));
                } catch (Exception ex) {
                    enc4 = 0;
                }

                // "=" maps to 64, which the padding checks below test for.
                enc1 = _keyStr.indexOf(input.charAt(j));

                // Rebuilds three bytes from four 6-bit values. For "dUZX" (29, 20, 25, 23):
                // (29<<2)|(20>>4)=117 "u", ((20&15)<<4)|(25>>2)=70 "F", ((25&3)<<6)|23=87 "W".
                chr1 = (enc1 << 2) | (enc2 >> 4);
                chr2 = ((enc2 & 15) << 4) | (enc3 >> 2);
                chr3 = ((enc3 & 3) << 6) | enc4;

                // Zero bytes are dropped, as are bytes whose symbol was "=" padding; a short tail
                // such as "VA" thus yields only "T".
                if (chr1 != 0) {
                    chars.add(String.valueOf((char) chr1));
                }
                if (chr2 > 0) {
                    if (enc3 != 64) {
                        chars.add(String.valueOf((char) chr2));
                    }
                }
                if (chr3 > 0) {
                    if (enc4 != 64) {
                        chars.add(String.valueOf((char) chr3));
                    }
                }
            }
            String decoded = TextUtils.join("", chars);
            chars.clear();
            // second pass returns the result as decoded; the first pass is reversed and decoded again
            if (!_decode.equals("")) {
                _decode = decoded;
                break;
            } else {
                _decode = (new StringBuffer(decoded).reverse().toString());
                input = _decode;
            }
        }
        return _decode;
    }

    public static String decode1(String input) {
        input = input.replaceAll("[^A-Za-z0-9+/=]", "");
        while (input.length() > 0) {
            try {
                _keyStr.indexOf(input.charAt(0));
            } catch (Exception ex) {
            }
        }
        return _utf8_decode("");
    }

    // UTF-8 decoding
    public static String _utf8_decode(String utftext) {
        // Inverse of _utf8_encode: reads one, two or three chars per code, chosen by the lead
        // value. For chars 195 and 169: ((195&31)<<6)|(169&63)=233, "é". Lead values 128 to 191
        // and from 224 up take the three-char branch. A sequence cut short at the end throws
        // StringIndexOutOfBoundsException.
        String string = "";
        int i = 0;
        int c = 0;
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        while (i < utftext.length()) {
            c = Character.codePointAt(utftext, i);

            if (c < 128) {
                string = string +
                        fromCharCode(c);
                i++;
            } else if ((c > 191) && (c < 224)) {
                c1 = Character.codePointAt(utftext, i + 1);
                string = string +
                        fromCharCode(((c & 31) << 6) | (c1 & 63));
                i += 2;
            } else {
                c1 = Character.codePointAt(utftext, i + 1);
                c2 = Character.codePointAt(utftext, i + 2);
                string = string +
                        fromCharCode(((c & 15) << 12) | ((c1 & 63) << 6) | (c2 & 63));
                i += 3;
            }
        }
        return string;
    }

    /**
     * Standard base64 of the default-charset bytes through the platform encoder; the DEFAULT flag
     * pads with "=" and breaks lines every 76 output characters.
     */
    public static String Base64Encode(String input) {
        byte[] data = input.getBytes();
        return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
    }

    /**
     * Maps a relation code to a word by the first letter it contains, tested in the order M, W, F,
     * B, S, H, D, R, so "MS" gives "Mother". "R" gives "Sister", and a code with none of these
     * letters comes back unchanged.
     */
    private String fnNomineeRel(String s) {
        if (s.contains("M")) {
            return "Mother";
        } else if (s.contains("W")) {
            return "Wife";
        } else if (s.contains("F")) {
            return "Father";
        } else if (s.contains("B")) {
            return "Brother";
        } else if (s.contains("S")) {
            return "Son";
        } else if (s.contains("H")) {
            return "Husband";
        } else if (s.contains("D")) {
            return "Daughter";
        } else if (s.contains("R")) {
            return "Sister";
        } else {
            return s;
        }
    }


    /**
     * Fetches the agent's policy list in one request, fills the parallel arrays and calls
     * Insert_Data, which writes the table and starts the backup. Every failure ends in the catch
     * and shows the exception message, and the import flag then stays 0.
     */
    class AsyncTaskPolicyList extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... aurl) {
            try {
                String[] sPageCount = new String[1];
                sPageCount[0] = "0";
                // State 3 selects the new-policy message if a dialog is made later. iImportDone is
                // reset so that a failure in this run is not hidden by an earlier success.
                DIALOG_Download_PROGRESS = 3;
                iNoOfRec = 1;
                iImportDone = 0;

                // Seconds since the epoch, sent as "_dc" so that each request URL differs.
                String sTimeStamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

                URLEncoder.encode(rsaencrypt("doc", publickey), "utf-8");
                URLEncoder.encode(rsaencrypt(dbhelper.ConvertToSQLiteDate(fromDate), publickey), "utf-8");
                URLEncoder.encode(rsaencrypt(dbhelper.ConvertToSQLiteDate(toDate), publickey), "utf-8");
                // Each value is RSA-encrypted and then URL-encoded, because base64 text may hold
                // "+", "/" and "=", which a query string must escape.
                String sContext = URLEncoder.encode(rsaencrypt("premium", publickey), "utf-8");
                String sMinPremium = URLEncoder.encode(rsaencrypt("100", publickey), "utf-8");
                String sMaxPremium = URLEncoder.encode(rsaencrypt("50000000", publickey), "utf-8");
                HttpGet httpGet = new HttpGet(StrURLStrtWith + "/AgentBFFService/agents/policysearch"
                        + "?_dc=" + sTimeStamp
                        + "&context=" + sContext
                        + "&minPremium=" + sMinPremium
                        + "&maxPremium=" + sMaxPremium
                        + "&count=0"
                        + "&page=1&start=0"
                        + "&limit=" + "0"
                );

                // The Authorization header carries the token from the stored preferences or from
                // the OTP check.
                httpGet.addHeader("content-type", "application/json");
                httpGet.addHeader("accept-encryption", "EDB");
                httpGet.addHeader("LOCALE", "IN_En");
                httpGet.addHeader("Authorization", strAccesstoken);

                CloseableHttpResponse closeableHttpResponse = client.execute(httpGet);
                // BasicResponseHandler returns the body for a status below 300 and throws for any
                // other status, which lands in the catch below.
                ResponseHandler<String> handler = new BasicResponseHandler();
                responseText = handler.handleResponse(closeableHttpResponse);
                String deCryptData = decodeResponse(responseText);

                String[] column;
                String[] xy;
                String s;
                // Both the text "200" and the found message must appear. Anything else leaves
                // iImportDone at 0, and onPostExecute shows the error toast.
                if (deCryptData.contains("200") & deCryptData.contains("Policies Found with Given Criteria")) {
                    // Finds the total by flattening the JSON: braces and quotes are removed, then
                    // the text is split on commas and then on colons. {"count":25} becomes
                    // "count:25" and gives 25. The first key containing "count" wins.
                    column = deCryptData.replace("{", "").replace("}", "").replace("\"", "").split(",");
                    for (int i = 0; i < column.length; i++) {
                        xy = column[i].split(":");
                        s = xy[0];
                        if (s.contains("count")) {
                            iTotalCount = Integer.parseInt(xy[1]);
                            break;
                        }
                    }

                    // optJSONArray returns null when "policySearch" is missing, and length() then
                    // throws into the catch.
                    JSONObject polJsonObj = new JSONObject(deCryptData);
                    JSONArray polArray = polJsonObj.optJSONArray("policySearch");

                    iRec = 0;
                    for (int i = 0; i < polArray.length(); i++) {
                        JSONObject obj = polArray.getJSONObject(i);
                        // Rows are added at iRec, which starts again at 0 for each download.
                        strPolicyNo[iRec] = obj.getString("policyNumber");
                        strInsName[iRec] = obj.getString("fullName");
                        strDOC[iRec] = obj.getString("doc");
                        // Amounts and numbers lose every ".00": "250000.00" becomes "250000".
                        // fnGetPPT below needs a plain integer term.
                        strSA[iRec] = obj.getString("sumAssured").replace(".00", "");
                        strTerm[iRec] = obj.getString("policyTerm").replace(".00", "");
                        strPayMode[iRec] = obj.getString("paymentMode").replace(".00", "");
                        strPremium[iRec] = obj.getString("premiumAmount").replace(".00", "");
                        strPlan[iRec] = obj.getString("planNumber");
                        // planNumber must parse as an integer, or fnGetPPT throws and the whole
                        // download ends in the catch.
                        strPPT[iRec] = fnGetPPT(strPlan[iRec], strTerm[iRec]);
                        strStatus[iRec] = obj.getString("policyStatus");
                        strFUP[iRec] = obj.getString("firstUnpaid");
                        iRec = iRec + 1;
                    }
                    // Runs on this background thread; iImportDone is 1 afterwards only if every
                    // row was written.
                    Insert_Data("");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The toast is posted to the main thread because doInBackground runs on a worker.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show());
                Log.d("Error:", e.getMessage());
            }
            return null;
        }

        /**
         * Cancels the task held in the field, shows a toast and closes the activity.
         */
        @Override
        protected void onCancelled() {
            Log.d("onCancelled", "called");
            asyncTask.cancel(true);
            Toast.makeText(getApplicationContext(), "Downloading Task cancelled.....", Toast.LENGTH_SHORT).show();
            finish();
            super.onCancelled();
        }

        /**
         * After a full import in "NB" mode it closes the progress dialog and starts a backup task,
         * in addition to the one Insert_Data has already started. Any other outcome closes the
         * dialog and shows the generic error toast.
         */
        @Override
        protected void onPostExecute(String unused) {
            if (iImportDone == 1) {
                if (FlagOption.equals("NB")) {
                    DIALOG_Download_PROGRESS = 3;
                    mProgressDialog.dismiss();
                    String sMessage = "New Policy Added And FUP Updated Successfully.";
                    DIALOG_Download_PROGRESS = 0;

                    asyncTaskDatabasebkp = new AsyncTaskPolicyBackup();
                    new AsyncTaskPolicyBackup().execute("");
                }
            } else {
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Something Technical Error..Try Again/Later", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sets the dialog state only; the caller shows the dialog before executing, as the login
         * task's onPostExecute does with state 3.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (FlagOption.equals("NB")) {
                DIALOG_Download_PROGRESS = 3;
            } else {
                DIALOG_Download_PROGRESS = 4;
            }
        }

        /**
         * Builds the page message from the published value plus one, with iNoOfRec as the current
         * page: "2" gives "... 1 of 3 Page(s)..". It then moves to state 5 or 6.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            if (FlagOption.equals("NB")) {
                sDownloadMessage = "Getting New Business Policies " + iNoOfRec +
                        " of " + (Integer.parseInt(progress[0]) + 1) + " Page(s)..";
                DIALOG_Download_PROGRESS = 5;
            } else {
                sDownloadMessage = "Getting FUP Policies " + iNoOfRec +
                        " of " + (Integer.parseInt(progress[0]) + 1) + " Page(s)..";
                DIALOG_Download_PROGRESS = 6;
            }
        }
    }

    //AsyncTaskAskLoginOTP
    class AsyncTaskAskLoginOTP extends AsyncTask<String, String, String> {
        /**
         * Logs in. With a stored token longer than 3 characters it first asks the validate
         * endpoint whether the token still works, and a success reply returns at once with the
         * token kept. Otherwise the token becomes "0" and a full login with user ID, encrypted
         * password and date of birth is sent. Its reply gives either an error text in strResponse
         * or the idamId and otpReference for the OTP step.
         */
        protected String doInBackground(String... aurl) {
            try {
                // State 1 is the login spinner if a dialog is made while this runs.
                DIALOG_Download_PROGRESS = DIALOG_OTP_PROGRESS;
                if (strAccesstoken.length() > 3) {
                    try {
                        DIALOG_Download_PROGRESS = 3;
                        JSONObject postDataParams = new JSONObject();
                        // Only the password is RSA-encrypted; the whole JSON body then goes
                        // through encodeRequest.
                        postDataParams.put("password", rsaencrypt(NBLoginPass, publickey));
                        postDataParams.put("userRole", "Agent");
                        enc_request_text = encodeRequest(postDataParams.toString());

                        final ByteArrayEntity entity = new ByteArrayEntity(enc_request_text.getBytes("UTF-8"));
                        getURL = StrURLStrtWith + "/BFFService/login/validate/secure";
                        HttpPost httpPost = new HttpPost(getURL);
                        httpPost.addHeader("content-type", "application/json");
                        httpPost.addHeader("accept-encryption", "EDB");
                        httpPost.addHeader("LOCALE", "IN_En");
                        httpPost.addHeader("Authorization", strAccesstoken);
                        httpPost.setEntity(entity);
                        CloseableHttpResponse closeableHttpResponse = client.execute(httpPost);
                        ResponseHandler<String> handler = new BasicResponseHandler();
                        String body = handler.handleResponse(closeableHttpResponse);
                        String deCryptData = decodeResponse(body);
                        // Both texts must be present; & evaluates both contains calls and gives
                        // the same result as && here.
                        if (deCryptData.contains("200") & deCryptData.contains("Authentication Suceess")) {
                            strResponse = "ValidPreviousLogin";
                            DIALOG_Download_PROGRESS = 3;
                            return null;
                        } else {
                            // Any other reply drops the token, so the full login below asks for
                            // an OTP.
                            strAccesstoken = "0";
                        }
                    } catch (Exception e) {
                        // An exception here drops the token and goes on to the full login.
                        strAccesstoken = "0";
                    }
                }

                try {
                    JSONObject postDataParams = new JSONObject();
                    // The user ID goes in clear inside the encoded body; the date of birth gets
                    // "T00:00:00" appended to the converted date.
                    postDataParams.put("userId", NBLoginID);
                    postDataParams.put("password", rsaencrypt(NBLoginPass, publickey));
                    postDataParams.put("userRole", "Agent");
                    postDataParams.put("dob", dbhelper.ConvertToSQLiteDate(NBDOB) + "T" + "00:00:00");
                    enc_request_text = encodeRequest(postDataParams.toString());

                    final ByteArrayEntity entity = new ByteArrayEntity(enc_request_text.getBytes("UTF-8"));
                    getURL = StrURLStrtWith + "/BFFService/v1.0/login/authenticate";
                    HttpPost httpPost = new HttpPost(getURL);
                    httpPost.addHeader("content-type", "application/json");
                    httpPost.addHeader("accept-encryption", "EDB");
                    httpPost.addHeader("LOCALE", "IN_En");
                    //for login
                    httpPost.setEntity(entity);
                    try {
                        CloseableHttpResponse closeableHttpResponse = client.execute(httpPost);
                        ResponseHandler<String> handler = new BasicResponseHandler();
                        responseText = handler.handleResponse(closeableHttpResponse);
                        responseText = decodeResponse(responseText);
                        // strResponse is cleared once a reply has arrived and been decoded. The
                        // checks below then set it to one of four fixed texts, tested in this
                        // order, and the first match wins.
                        strResponse = "";
                        DIALOG_Download_PROGRESS = 0;
                        mProgressDialog.dismiss();

                        if (responseText.contains("Invalid DOB") | responseText.contains("Invalid Date Of Birth")) {
                            strResponse = "Invalid DOB";
                            return null;
                        } else if (responseText.contains("Active LIC Agents are required to submit written request")) {
                            strResponse = "Active LIC Agents are required to submit written request";
                            return null;
                        } else if (responseText.contains("Invalid UserID/Password")) {
                            strResponse = "Invalid UserID/Password";
                            return null;
                        } else if (responseText.contains("Unable to connect to the network") | responseText.contains("FAILURE")) {
                            strResponse = "Network Problem";
                            return null;
                        }

                        // Pulls idamId and otpReference from the flattened reply:
                        // {"idamId":"X1","otpReference":"R9"} gives "X1" and "R9". The fields are
                        // not cleared first, so a reply without them leaves the values from an
                        // earlier run. A value is cut at its first colon.
                        String column[] = responseText.replace("{", "").replace("}", "").replace("\"", "").split(",");
                        for (int i = 0; i < column.length; i++) {
                            String xy[] = column[i].split(":");
                            String s = xy[0];
                            if (s.contains("idamId")) {
                                strIdamId = xy[1];
                            } else if (s.contains("otpReference")) {
                                strOtpReference = xy[1];
                            }
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), "LIC Site Not Working Properly,Please Try After Some Time...", Toast.LENGTH_LONG).show());
                        return null;
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                    strResponse = "LIC Site Not Working";
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "LIC Site Not Working Properly,Please Try After Some Time...", Toast.LENGTH_LONG).show());
                    return null;
                }
            } catch (Exception e) {
                e.fillInStackTrace();
                strResponse = "LIC Site Not Working";
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "LIC Site Not Working Properly,Please Try After Some Time...", Toast.LENGTH_LONG).show());
                return null;
            }
            return null;
        }

        /**
         * Stops with a toast for any of the five failure texts. The == tests hold because
         * doInBackground assigns the same string literals, and the language interns equal literals
         * into one instance. Next, a token longer than 10 characters starts the download with the
         * state-3 dialog. Otherwise an otpReference longer than 2 characters opens the OTP dialog.
         * With neither, nothing more happens.
         */
        @Override
        protected void onPostExecute(String response) {
            if (strResponse == "Invalid DOB") {
                DIALOG_Download_PROGRESS = 0;
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Invalid Date Of Birth", Toast.LENGTH_LONG).show();
                return;
            } else if (strResponse == "Active LIC Agents are required to submit written request") {
                DIALOG_Download_PROGRESS = 0;
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Active LIC Agents are required to submit written request", Toast.LENGTH_LONG).show();
                return;
            } else if (strResponse == "Invalid UserID/Password") {
                DIALOG_Download_PROGRESS = 0;
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Invalid UserID/Password", Toast.LENGTH_LONG).show();
                return;
            } else if (strResponse == "Network Problem") {
                DIALOG_Download_PROGRESS = 0;
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Network Problem", Toast.LENGTH_LONG).show();
                return;
            } else if (strResponse == "LIC Site Not Working") {
                DIALOG_Download_PROGRESS = 0;
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "LIC Site Not Working Properly,Please Try After Some Time...", Toast.LENGTH_LONG).show();
                return;
            }

            if (strAccesstoken.length() > 10) {
                if (strAccesstoken.length() > 2) {
                    try {
                        if (FlagOption.equals("NB") || FlagOption.equals("FUP")) {
                            DIALOG_Download_PROGRESS = 3;
                            showDialog(DIALOG_Download_PROGRESS);
                            asyncTask = new AsyncTaskPolicyList();
                            new AsyncTaskPolicyList().execute("");
                        }
                    } catch (Exception x) {
                        x.getStackTrace();
                    }
                }
            } else if (strOtpReference.length() > 2) {
                try {
                    // A failure here only skips saving, and the OTP dialog still opens.
                    shareData.putString("AgencyCode", NBLoginID);
                    shareData.putString("AdamId", strIdamId);
                    shareData.putString("otpReference", strOtpReference);
                } catch (Exception x) {
                    x.getStackTrace();
                }

                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.newotp);
                // Not cancelable, so the dialog closes only through its two buttons.
                dialog.setCancelable(false);
                txtOTP = dialog.findViewById(R.id.txtNewOTP);
                Button btn = dialog.findViewById(R.id.btnNewOTP);
                Button btnCnl = dialog.findViewById(R.id.btnNewOTPCancel);

                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            m_Text_OTP = txtOTP.getText().toString();
                            // An empty OTP keeps the dialog open with a toast; a filled one closes
                            // both dialogs and starts the verify task.
                            if (m_Text_OTP.equals("")) {
                                Toast.makeText(getBaseContext(), "Please Enter OTP", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            mProgressDialog.dismiss();
                            dialog.dismiss();
                            asyncTaskOTP = new AsyncTaskAskLoginOTPVerify();
                            new AsyncTaskAskLoginOTPVerify().execute("");
                        } catch (Exception x) {
                            x.getStackTrace();
                        }
                    }
                });

                // Cancel closes both dialogs without a request; getting a new OTP takes another
                // press of the download button.
                btnCnl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mProgressDialog.dismiss();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }

        /**
         * Shows the dialog for the current state. When started from clickFuncDownloadData that
         * state is 0, for which onCreateDialog returns null and nothing is shown.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_Download_PROGRESS);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Logs the value and shows the dialog for the current state.
            Log.d("ANDRO_ASYNC", progress[0]);
            if (DIALOG_Download_PROGRESS == DIALOG_OTP_PROGRESS) {
                DIALOG_Download_PROGRESS = DIALOG_OTP_PROGRESS;
            }
            showDialog(DIALOG_Download_PROGRESS);
        }
    }

    //AsyncTaskAskLoginOTPVerify
    class AsyncTaskAskLoginOTPVerify extends AsyncTask<String, String, String> {
        /**
         * Sends idamId, the typed OTP and otpReference. A reply with an access token stores it in
         * ShareData and starts the download from this thread. An invalid OTP or a network text
         * sets strResponse and returns without a token.
         */
        protected String doInBackground(String... aurl) {
            try {
                // State 2 is the OTP spinner.
                DIALOG_Download_PROGRESS = 2;
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("idamId", strIdamId);
                postDataParams.put("otp", txtOTP.getText().toString());
                postDataParams.put("otpReference", strOtpReference);


                enc_request_text = encodeRequest(postDataParams.toString());
                final ByteArrayEntity entity = new ByteArrayEntity(enc_request_text.getBytes("UTF-8"));
                getURL = StrURLStrtWith + "/BFFService/login/validateotp";
                HttpPost httpPost = new HttpPost(getURL);
                httpPost.addHeader("content-type", "application/json");
                httpPost.addHeader("accept-encryption", "EDB");
                httpPost.addHeader("LOCALE", "IN_En");
                httpPost.setEntity(entity);
                CloseableHttpResponse closeableHttpResponse = client.execute(httpPost);
                ResponseHandler<String> handler = new BasicResponseHandler();
                String body = handler.handleResponse(closeableHttpResponse);
                String deCryptData = decodeResponse(body);
                if (deCryptData.contains("Invalid OTP")) {
                    strResponse = "Invalid OTP";
                    return null;
                } else if (deCryptData.contains("Unable to connect to the network")) {
                    strResponse = "Problem with lic site, try later..";
                    return null;
                }

                // strResponse is not cleared when this task starts, so this test reads the value
                // left by the login task.
                if (strResponse.contains("MPIN Login does not work")) {
                    Toast.makeText(getBaseContext(), strResponse, Toast.LENGTH_LONG).show();
                    return null;
                }

                // Flattens the reply the same way as the login task; a key containing
                // "accesstoken" gives the token, cut at its first colon.
                deCryptData = deCryptData.replace("{", "").replace("}", "").replace("\"", "");
                String column[] = deCryptData.split(",");
                for (int i = 0; i < column.length; i++) {
                    String xy[] = column[i].split(":");
                    String s = xy[0];
                    if (s.contains("accesstoken")) {
                        strAccesstoken = xy[1];
                    }
                }

                // Saved even when no token was found, in which case the earlier value is written
                // again.
                shareData.putString("Accesstoken", strAccesstoken);

                // The download only needs a token longer than 2 characters here, while saving it
                // to preferences in onPostExecute needs more than 10.
                if (strAccesstoken.length() > 2) {
                    try {
                        if (FlagOption.equals("NB") || FlagOption.equals("FUP")) {
                            asyncTask = new AsyncTaskPolicyList();
                            new AsyncTaskPolicyList().execute("");
                        }
                    } catch (Exception x) {
                        x.getStackTrace();
                    }
                }

            } catch (Exception e) {
                e.fillInStackTrace();
                strResponse = "Problem with lic site, try later..";
                return null;
            }
            return null;
        }

        /**
         * Reports the two failure texts. Otherwise a token longer than 10 characters goes into the
         * "Accesstoken" preference, which clickFuncDownloadData reads next time so the login task
         * can try it before asking for an OTP.
         */
        @Override
        protected void onPostExecute(String unused) {
            showDialog(DIALOG_Download_PROGRESS);
            if (strResponse == "Invalid OTP") {
                DIALOG_Download_PROGRESS = 0;
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Invalid OTP", Toast.LENGTH_LONG).show();
                return;
            } else if (strResponse == "Problem with lic site, try later..") {
                DIALOG_Download_PROGRESS = 0;
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Problem with lic site, try later..", Toast.LENGTH_LONG).show();
                return;
            }

            if (strAccesstoken.length() > 10) {
                editor.putString("Accesstoken", strAccesstoken);
                editor.commit();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Moves to state 2 and shows the OTP spinner.
            Log.d("ANDRO_ASYNC", progress[0]);
            DIALOG_Download_PROGRESS = 2;
            showDialog(DIALOG_Download_PROGRESS);
        }
    }

    /**
     * Works out the premium paying term from the plan number and policy term. Some plans have a
     * fixed value, some take the term minus 3 or minus 5, two groups use small term tables, and
     * all others return the term. Plan 833 with term 21 gives "18"; plan 847 with term 16 gives
     * "12", and with term 15 gives "15". A plan number that is not an integer throws
     * NumberFormatException, as does a non-integer term on the branches that parse it.
     */
    String fnGetPPT(String pGPlanCode, String pGTerm) {
        String PPT;
        int plcCd = Integer.parseInt(pGPlanCode);

        if (plcCd == 189) {
            PPT = "0";
        } else if (plcCd == 106) {
            PPT = "12";
        } else if (plcCd == 107) {
            PPT = "15";
        } else if (plcCd == 108) {
            PPT = "18";
        } else if (plcCd == 186) {
            PPT = "5";
        } else if (plcCd == 175 | plcCd == 816 | plcCd == 817 | plcCd == 846 | plcCd == 946 | plcCd == 850 | plcCd == 853) {
            PPT = "1";
        } else if (plcCd == 820 | plcCd == 75 | plcCd == 920) {
            PPT = "15";
        } else if (plcCd == 821 | plcCd == 93 | plcCd == 921) {
            PPT = "20";
        } else if (plcCd == 830) {
            PPT = "9";
        } else if (plcCd == 833 | plcCd == 930) {
            PPT = "" + (Integer.parseInt(pGTerm) - 3);
        } else if (plcCd == 834 | plcCd == 184 | plcCd == 185 | plcCd == 934) {
            PPT = "" + (Integer.parseInt(pGTerm) - 5);
        } else if (plcCd == 836 | plcCd == 936) {
            // Terms 16, 21 and 25 map to 10, 15 and 16; any other term is returned unchanged.
            if (Integer.parseInt(pGTerm) == 16) {
                pGTerm = "10";
            } else if (Integer.parseInt(pGTerm) == 21) {
                pGTerm = "15";
            } else if (Integer.parseInt(pGTerm) == 25) {
                pGTerm = "16";
            }
            PPT = pGTerm;
        } else if (plcCd == 847 | plcCd == 848 | plcCd == 947 | plcCd == 948) {
            if (Integer.parseInt(pGTerm) == 14) {
                PPT = "10";
            } else if (Integer.parseInt(pGTerm) == 16) {
                PPT = "12";
            } else if (Integer.parseInt(pGTerm) == 18) {
                PPT = "14";
            } else if (Integer.parseInt(pGTerm) == 20) {
                PPT = "16";
            } else {
                PPT = pGTerm;
            }
        } else {
            PPT = pGTerm;
        }
        return PPT;
    }

    /**
     * Replaces the Policies table with the rows parsed by the download task. The table is emptied,
     * then each row is converted and inserted, or updated if its policy number was already written
     * earlier in this run. Dates become yyyyMMdd, the maturity is the start date plus the term in
     * years, and sOldFup is the due date one payment period before the first unpaid one.
     */
    private void Insert_Data(String sMessage) {
        DBHelper dbhelper;
        int i = 0, iCommitCount = 0;

        try {
            // Opens a new helper and replaces the db field, so all writes below go through this
            // handle. A failure to open or empty the table returns at once with iImportDone still
            // 0.
            dbhelper = new DBHelper(this);
            db = dbhelper.getWritableDatabase();
            db.execSQL("delete from Policies");
        } catch (Exception es) {
            return;
        }

        try {
            for (i = 0; i < iRec; i++) {
                PolicyNo = strPolicyNo[i];
                InsurdName = strInsName[i];
                DOB = "";
                Age = "0";

                //sDOC Dt in yyyyMMdd format
                sDOC = strDOC[i];

                // Expects at least "yyyy-MM-dd": "2015-03-28" gives "20150328". A shorter date
                // throws outside the inner try, so the outer catch ends the import.
                String date = sDOC.substring(8, 10);
                String monthString = sDOC.substring(5, 7);
                String yearString = sDOC.substring(0, 4);
                sDOC = yearString + monthString + date;

                sPlan = strPlan[i];
                Term = strTerm[i];
                PPT = strPPT[i];
                sSum = strSA[i];

                sMode = "";
                // A null mode leaves sMode empty; otherwise its trimmed text is kept.
                if ((strPayMode[i] != null) && (strPayMode[i] != "")) {
                    sMode = strPayMode[i].trim();
                }

                Premium = strPremium[i];
                sTotalPrem = Premium;
                sPaidUp = "0";
                sBonus = "0";
                sSurValue = "0";

                //Status
                sStatus = strStatus[i];

                sFUP = strFUP[i];
                //sFUP Dt in yyyyMMdd format
                date = sFUP.substring(8, 10);
                monthString = sFUP.substring(5, 7);
                yearString = sFUP.substring(0, 4);
                sFUP = yearString + monthString + date;

                //Maturity Dt in yyyyMMdd format
                sMaturity = strDOC[i];
                // Maturity adds the term to the start year and keeps the month and day: start
                // "2015-03-28" with term "20" gives "20350328". The term must parse as an integer.
                date = sMaturity.substring(8, 10);
                monthString = sMaturity.substring(5, 7);
                yearString = sMaturity.substring(0, 4);
                int intVal = Integer.parseInt(yearString);
                intVal += Integer.parseInt(Term);
                yearString = String.valueOf(intVal);
                sMaturity = yearString + monthString + date;

                sComm = "0";

                try {
                    //Prepare Query
                    String strSQLQry;
                    Object[] sqlArgs;

                    // A parameterized count, so the policy number is bound as an argument and not
                    // spliced into the SQL text.
                    String query = "select count(*) from Policies where PolicyNo=?";
                    Cursor cursor = dbhelper.getReadableDatabase().rawQuery(query, new String[]{PolicyNo});
                    cursor.moveToFirst();
                    int iCount = cursor.getInt(0);
                    cursor.close();
                    // bIsNew is true when no row has this number. The table was emptied at the
                    // start, so the branch that updates is reached only when the same policy
                    // number appears again later in the same download.
                    boolean bIsNew = (iCount == 0);

                    // Mode codes become labels: 12 YLY, 6 HLY, 3 QLY, 1 MLY, 0 SGL; any other code
                    // is stored trimmed as it came. The checks run in sequence, but a label never
                    // matches a later code.
                    if (sMode.trim() == "12" || sMode.trim().equals("12")) {
                        sMode = "YLY";
                    }
                    if (sMode.trim() == "6" || sMode.trim().equals("6")) {
                        sMode = "HLY";
                    }
                    if (sMode.trim() == "3" || sMode.trim().equals("3")) {
                        sMode = "QLY";
                    }
                    if (sMode.trim() == "1" || sMode.trim().equals("1")) {
                        sMode = "MLY";
                    }
                    if (sMode.trim() == "0" || sMode.trim().equals("0")) {
                        sMode = "SGL";
                    }

                    // sPolicyStatus keeps the status as received
                    String sReceivedStatus = sStatus;
                    // Normalised for the sStatus column: "In Force" becomes "Inforce" and any text
                    // containing "Lapsed" becomes "Lapsed"; other texts pass unchanged.
                    if (sStatus.equals("In Force")) {
                        sStatus = "Inforce";
                    }
                    if (sStatus.contains("Lapsed")) {
                        sStatus = "Lapsed";
                    }

                    if (!bIsNew) {
                        //if seems duplicate update FUP
                        query = "select sFUP from Policies where PolicyNo=?";
                        cursor = dbhelper.getReadableDatabase().rawQuery(query, new String[]{PolicyNo});
                        cursor.moveToFirst();
                        String sDbFUP = cursor.getString(0);
                        cursor.close();
                        // If the stored due date equals the new one, sOldFup is worked out one
                        // period back, as for a new row. Otherwise the stored due date becomes
                        // sOldFup, so the earlier row's date is kept as the previous one.
                        if (sDbFUP.equals((sFUP))) {
                            sFUP = strFUP[i];
                            date = sFUP.substring(8, 10);
                            monthString = sFUP.substring(5, 7);
                            yearString = sFUP.substring(0, 4);
                            sFUP = yearString + monthString + date;

                            // Steps back one payment period: YLY one year, HLY six months, QLY
                            // three, MLY one, with months at or below 0 wrapped into the prior
                            // year. HLY from "2024-02-28": 2-6=-4, so month 8 of 2023 and sOldFup
                            // "20230828". SGL and any other mode keep the due date's year and
                            // month.
                            if (sMode.equals("YLY")) {
                                iYr = Integer.valueOf(yearString);
                                iMm = Integer.valueOf(monthString);
                                iYr = (iYr - 1);
                            } else if (sMode.equals("HLY")) {
                                iYr = Integer.valueOf(yearString);
                                iMm = Integer.valueOf(monthString);
                                iMm = (iMm - 6);
                                if (iMm == 0) {
                                    iMm = 12;
                                    iYr = (iYr - 1);
                                }
                                if (iMm < 0) {
                                    iMm = 12 + iMm;
                                    iYr = (iYr - 1);
                                }
                            } else if (sMode.equals("QLY")) {
                                iYr = Integer.valueOf(yearString);
                                iMm = Integer.valueOf(monthString);
                                iMm = (iMm - 3);
                                if (iMm == 0) {
                                    iMm = 12;
                                    iYr = (iYr - 1);
                                }
                                if (iMm < 0) {
                                    iMm = 12 + iMm;
                                    iYr = (iYr - 1);
                                }
                            } else if (sMode.equals("MLY")) {
                                iYr = Integer.valueOf(yearString);
                                iMm = Integer.valueOf(monthString);
                                iMm = (iMm - 1);
                                if (iMm == 0) {
                                    iMm = 12;
                                    iYr = (iYr - 1);
                                }
                                if (iMm < 0) {
                                    iMm = 12 + iMm;
                                    iYr = (iYr - 1);
                                }
                            } else {
                                iYr = Integer.valueOf(yearString);
                                iMm = Integer.valueOf(monthString);
                                if (iMm == 0) {
                                    iMm = 12;
                                }
                                if (iMm < 0) {
                                    iMm = 12 - iMm;
                                }
                            }

                            // Joins the year, the zero-padded month and the original day: 2023, 8
                            // and "28" give "20230828".
                            sMessage = String.valueOf(iYr);
                            String sSMonth = String.valueOf(iMm);
                            if (sSMonth.length() < 2) {
                                sSMonth = "0" + sSMonth;
                            }
                            sMessage = sMessage + sSMonth + date;
                            sOldFup = sMessage;
                        } else {
                            sOldFup = sDbFUP;
                        }

                        // Counts the row only if its sFlagFullName is still 0, the value inserts
                        // here give it.
                        String query2 = "select count(*) from Policies where PolicyNo=? and sFlagFullName=0";
                        Cursor cursor2 = dbhelper.getReadableDatabase().rawQuery(query2, new String[]{PolicyNo});
                        cursor2.moveToFirst();
                        int iCount2 = cursor2.getInt(0);
                        cursor2.close();

                        // With the flag still 0 every column is refreshed, name and DOB included;
                        // otherwise name, DOB and PPT keep their stored values.
                        if (iCount2 == 1) {
                            strSQLQry = "Update Policies set InsurdName=?, DOB=?, Age=?, sDOC=?, sPlan=?, Term=?, PPT=?, sSum=?, sMode=?, Premium=?, sStatus=?, sFUP=?, sMaturity=?,sComm=?,sTotalPrem=?,sPaidUp=?,sBonus=?,sSurValue=?,sOldFup=?,sAgncyType=1,sPolicyStatus=? where PolicyNo=?";
                            sqlArgs = new Object[]{InsurdName, DOB, Age, sDOC, sPlan, Term, PPT, sSum, sMode, Premium, sStatus, sFUP, sMaturity, sComm, sTotalPrem, sPaidUp, sBonus, sSurValue, sOldFup, sReceivedStatus, PolicyNo};
                        } else {
                            strSQLQry = "Update Policies set Age=?, sDOC=?, sPlan=?, Term=?,sSum=?, sMode=?, Premium=?, sStatus=?, sFUP=?, sMaturity=?,sComm=?,sTotalPrem=?,sPaidUp=?,sBonus=?,sSurValue=?,sOldFup=?,sAgncyType=1,sPolicyStatus=? where PolicyNo=?";
                            sqlArgs = new Object[]{Age, sDOC, sPlan, Term, sSum, sMode, Premium, sStatus, sFUP, sMaturity, sComm, sTotalPrem, sPaidUp, sBonus, sSurValue, sOldFup, sReceivedStatus, PolicyNo};
                        }
                    }
                    //Insert Data to Table
                    else {
                        // A new row: sFUP is rebuilt from the raw date, and sOldFup is worked out
                        // one period back.
                        sFUP = strFUP[i];
                        date = sFUP.substring(8, 10);
                        monthString = sFUP.substring(5, 7);
                        yearString = sFUP.substring(0, 4);
                        sFUP = yearString + monthString + date;

                        // QLY from "2024-03-15": 3-3=0 becomes month 12 of 2023, so "20231215";
                        // MLY from January also lands in December of the year before.
                        if (sMode.equals("YLY")) {
                            iYr = Integer.valueOf(yearString);
                            iMm = Integer.valueOf(monthString);
                            iYr = (iYr - 1);
                        } else if (sMode.equals("HLY")) {
                            iYr = Integer.valueOf(yearString);
                            iMm = Integer.valueOf(monthString);
                            iMm = (iMm - 6);
                            if (iMm == 0) {
                                iMm = 12;
                                iYr = (iYr - 1);
                            }
                            if (iMm < 0) {
                                iMm = 12 + iMm;
                                iYr = (iYr - 1);
                            }
                        } else if (sMode.equals("QLY")) {
                            iYr = Integer.valueOf(yearString);
                            iMm = Integer.valueOf(monthString);
                            iMm = (iMm - 3);
                            if (iMm == 0) {
                                iMm = 12;
                                iYr = (iYr - 1);
                            }
                            if (iMm < 0) {
                                iMm = 12 + iMm;
                                iYr = (iYr - 1);
                            }
                        } else if (sMode.equals("MLY")) {
                            iYr = Integer.valueOf(yearString);
                            iMm = Integer.valueOf(monthString);
                            iMm = (iMm - 1);
                            if (iMm == 0) {
                                iMm = 12;
                                iYr = (iYr - 1);
                            }
                            if (iMm < 0) {
                                iMm = 12 + iMm;
                                iYr = (iYr - 1);
                            }
                        } else {
                            iYr = Integer.valueOf(yearString);
                            iMm = Integer.valueOf(monthString);
                            if (iMm == 0) {
                                iMm = 12;
                            }
                            if (iMm < 0) {
                                iMm = 12 - iMm;
                            }
                        }

                        sMessage = String.valueOf(iYr);
                        String sSMonth = String.valueOf(iMm);
                        if (sSMonth.length() < 2) {
                            sSMonth = "0" + sSMonth;
                        }
                        sMessage = sMessage + sSMonth + date;
                        sOldFup = sMessage;

                        // New rows get sFlagFullName 0 and sAgncyType 1 as literals; the raw
                        // status goes to sPolicyStatus and the normalised one to sStatus.
                        strSQLQry = "insert into Policies(PolicyNo, InsurdName, DOB, Age, sDOC, sPlan, Term, PPT, sSum," +
                                "sMode, Premium, sStatus, sFUP, sMaturity,sComm,sTotalPrem,sPaidUp,sBonus,sSurValue,sFlagFullName,sOldFup,sAgncyType,sPolicyStatus)" +
                                "values(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?, 0,?,1,?)";
                        sqlArgs = new Object[]{PolicyNo, InsurdName, DOB, Age, sDOC, sPlan, Term, PPT, sSum, sMode, Premium, sStatus, sFUP, sMaturity, sComm, sTotalPrem, sPaidUp, sBonus, sSurValue, sOldFup, sReceivedStatus};
                    }

                    // Statements run one at a time with no explicit transaction.
                    db.execSQL(strSQLQry, sqlArgs);
                    // Pauses one second after the 101st statement and then after every further
                    // 100, because the counter starts at 0 and is reset to 0 before its increment.
                    if (iCommitCount == 100) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception conex) {
                            conex.getStackTrace();
                        }
                        iCommitCount = 0;
                    }
                    iCommitCount++;
                } catch (Exception e) {
                    // Any SQL or parse error in a row shows the exception text and returns,
                    // leaving earlier rows written and iImportDone at 0.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show());
                    return;
                }
            }

            // Only a whole import counts as done; the download task then starts the backup.
            iImportDone = 1;
            DIALOG_Download_PROGRESS = 0;
            asyncTaskDatabasebkp = new AsyncTaskPolicyBackup();
            new AsyncTaskPolicyBackup().execute("");
        } catch (Exception es) {
            // a record that cannot be read ends the import without a backup
        }
    }

    //AsyncTaskPolicyBackup
    public StringBuilder JsonStr = new StringBuilder();
    /**
     * Reply list from the upload, replaced by each FunInsertPolicy call.
     */
    ArrayList<String> backupReply = new ArrayList<String>();
    AsyncTaskPolicyBackup asyncTaskDatabasebkp = null;

    //AsyncTaskDatabaseBackup
    class AsyncTaskPolicyBackup extends AsyncTask<String, String, String> {

        /**
         * Reads every row of Policies, fills the shared per-row fields and appends one JSON object
         * per row to JsonStr, with every value as a string. Nulls become "" (Age becomes "0"), and
         * a stored "0" for mobile, address, nominee or relation also becomes "". Setting
         * responseText to "200" tells onPostExecute to upload; any failure before that is logged
         * and returns.
         */
        protected String doInBackground(String... aurl) {
            try {
                DIALOG_Download_PROGRESS = 0;
                dbhelper = new DBHelper(getApplicationContext());
                db = dbhelper.getWritableDatabase();

                dbhelper = new DBHelper(getApplicationContext());
                db = dbhelper.getWritableDatabase();

                // The agency code comes from the form field, so each record carries whatever is
                // typed there at backup time.
                SA_AgencyCode = ((EditText) findViewById(R.id.TxtNBUserName)).getText().toString();
                // The column order here must match the getString indexes below, from 0 for
                // PolicyNo to 25 for sOldFup.
                Cursor cursor = dbhelper.getReadableDatabase().rawQuery("select PolicyNo, InsurdName, sDOC,DOB, Age, sPlan, Term, PPT, sSum,  Premium,sStatus,sMode, sFUP, sMaturity,sPolicyStatus,sMobile,sAddress,sNominee,sNomineeRelation,sComm, sTotalPrem, sPaidUp, sBonus, sSurValue, sLoanValue, sOldFup from Policies", null);

                cursor.moveToFirst();
                // Emptied first so that a second backup does not append to the first one's text;
                // an empty table gives "[]".
                JsonStr.setLength(0);
                JsonStr.append("[");
                for (int i = 0, l = cursor.getCount(); i < l; i++) {
                    try {

                        PolicyNo = cursor.getString(0);
                        InsurdName = cursor.getString(1);
                        sDOC = cursor.getString(2);
                        sDOB = cursor.getString(3);
                        Age = cursor.getString(4);

                        sPlan = cursor.getString(5);
                        Term = cursor.getString(6);
                        PPT = cursor.getString(7);
                        sSum = cursor.getString(8);

                        Premium = cursor.getString(9);
                        sStatus = cursor.getString(10);
                        sMode = cursor.getString(11);
                        sFUP = cursor.getString(12);

                        sMaturity = cursor.getString(13);
                        sPolicyStatus = cursor.getString(14);
                        sMobile = cursor.getString(15);
                        sAddress = cursor.getString(16);

                        sNominee = cursor.getString(17);
                        sNomineeRelation = cursor.getString(18);
                        sComm = cursor.getString(19);
                        sTotalPrem = cursor.getString(20);

                        sPaidUp = cursor.getString(21);
                        sBonus = cursor.getString(22);
                        sSurValue = cursor.getString(23);
                        sLoanValue = cursor.getString(24);
                        sOldFup = cursor.getString(25);

                        if (sDOB == null) {
                            sDOB = "";
                        }
                        if (Age == null) {
                            Age = "0";
                        }
                        if (sMobile == null) {
                            sMobile = "0";
                        }
                        if (sAddress == null) {
                            sAddress = "";
                        }
                        if (sNominee == null) {
                            sNominee = "";
                        }
                        if (sNomineeRelation == null) {
                            sNomineeRelation = "";
                        }
                        if (sMobile.equals("0")) {
                            sMobile = "";
                        }
                        if (sAddress.equals("0")) {
                            sAddress = "";
                        }
                        if (sNominee.equals("0")) {
                            sNominee = "";
                        }
                        if (sNomineeRelation.equals("0")) {
                            sNomineeRelation = "";
                        }

                        // A record looks like
                        // {"SA_AgencyCode":"A1","PolicyNo":"123",...,"sOldFup":"20230828"}.
                        JsonStr.append("{");
                        JsonStr.append("\"SA_AgencyCode\":" + "\"" + SA_AgencyCode + "\"" + ",");
                        JsonStr.append("\"PolicyNo\":" + "\"" + PolicyNo + "\"" + ",");
                        JsonStr.append("\"InsurdName\":" + "\"" + InsurdName + "\"" + ",");
                        JsonStr.append("\"sDOC\":" + "\"" + sDOC + "\"" + ",");

                        JsonStr.append("\"sDOB\":" + "\"" + sDOB + "\"" + ",");
                        JsonStr.append("\"Age\":" + "\"" + Age + "\"" + ",");
                        JsonStr.append("\"sPlan\":" + "\"" + sPlan + "\"" + ",");
                        JsonStr.append("\"Term\":" + "\"" + Term + "\"" + ",");

                        JsonStr.append("\"PPT\":" + "\"" + PPT + "\"" + ",");
                        JsonStr.append("\"sSum\":" + "\"" + sSum + "\"" + ",");
                        JsonStr.append("\"Premium\":" + "\"" + Premium + "\"" + ",");
                        JsonStr.append("\"sStatus\":" + "\"" + sStatus + "\"" + ",");

                        JsonStr.append("\"sMode\":" + "\"" + sMode + "\"" + ",");
                        JsonStr.append("\"sFUP\":" + "\"" + sFUP + "\"" + ",");
                        JsonStr.append("\"sMaturity\":" + "\"" + sMaturity + "\"" + ",");
                        JsonStr.append("\"sPolicyStatus\":" + "\"" + sPolicyStatus + "\"" + ",");

                        JsonStr.append("\"sMobile\":" + "\"" + sMobile + "\"" + ",");
                        JsonStr.append("\"sAddress\":" + "\"" + sAddress + "\"" + ",");
                        JsonStr.append("\"sNominee\":" + "\"" + sNominee + "\"" + ",");
                        JsonStr.append("\"sNomineeRelation\":" + "\"" + sNomineeRelation + "\"" + ",");

                        JsonStr.append("\"sComm\":" + "\"" + sComm + "\"" + ",");
                        JsonStr.append("\"sTotalPrem\":" + "\"" + sTotalPrem + "\"" + ",");
                        JsonStr.append("\"sPaidUp\":" + "\"" + sPaidUp + "\"" + ",");

                        JsonStr.append("\"sBonus\":" + "\"" + sBonus + "\"" + ",");
                        JsonStr.append("\"sSurValue\":" + "\"" + sSurValue + "\"" + ",");
                        JsonStr.append("\"sLoanValue\":" + "\"" + sLoanValue + "\"" + ",");
                        JsonStr.append("\"sOldFup\":" + "\"" + sOldFup + "\"");

                        // A comma follows every object except the last.
                        if (i == l - 1) {
                            JsonStr.append("}");
                        } else {
                            JsonStr.append("},");
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                JsonStr.append("]");
                responseText = "200";

            } catch (Exception exc) {
                Log.e("ERR", exc.toString());
                return null;
            }
            return null;
        }

        /**
         * State 5 with the backup message. showDialog builds a dialog for an id only the first
         * time and shows that same dialog afterwards.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DIALOG_Download_PROGRESS = 5;
            sDownloadMessage = "Database Backup In Progress...";
            showDialog(DIALOG_Download_PROGRESS);
        }

        /**
         * Uploads only when the read has finished. The JSON is copied to a String first, so a
         * later backup resetting JsonStr cannot change what this upload sends. The wait for the
         * reply runs on a new thread, and the progress dialog closes at once.
         */
        @Override
        protected void onPostExecute(String unused) {
            if (responseText.contains("200")) {
                // The upload is waited for on a thread of its own, not on the main thread.
                String json = JsonStr.toString();
                new Thread(() -> FunInsertPolicy(json)).start();
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
        }
    }

    /**
     * Hands the JSON text to WebPoliciesFUPJSON and reports the result. A null result shows the
     * technical-error toast, and interruption or execution failure shows the exception text. It
     * waits for the upload, so it runs off the main thread and posts its toasts to it.
     */
    private void FunInsertPolicy(String strnew) {
        try {
            WebPoliciesFUPJSON backupUpload = new WebPoliciesFUPJSON(getApplicationContext(), strnew);
            try {
                backupReply = backupUpload.execute().get();
                if (backupReply != null) {
                    for (int i = 0, l = backupReply.size(); i < l; i++) {
                        String agencycode = backupReply.get(i++);
                    }

                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Database Backup Successfully...", Toast.LENGTH_LONG).show());
                } else {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Some Technical Error Occured !!!", Toast.LENGTH_LONG).show());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show());
            } catch (ExecutionException e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show());
            }
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Builds a new progress dialog on each call and stores it in mProgressDialog, so dismiss calls
     * elsewhere act on the latest one. The id argument is ignored, and DIALOG_Download_PROGRESS
     * picks the message. State 0 returns null, so showDialog shows nothing. Each branch also calls
     * show() itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);

        if (DIALOG_Download_PROGRESS == 0) {
            mProgressDialog.dismiss();
            return null;
        } else if (DIALOG_Download_PROGRESS == 1) {
            mProgressDialog.setMessage("Logging Portal..Please wait...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        } else if (DIALOG_Download_PROGRESS == 2) {
            mProgressDialog.setMessage("Validating OTP..Please wait...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        } else if (DIALOG_Download_PROGRESS == 3) {
            mProgressDialog.setMessage("Downloading New Polices..Please wait...");
            // The second style call wins, so states 3 and 4 show a spinner.
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        } else if (DIALOG_Download_PROGRESS == 4) {
            mProgressDialog.setMessage("Downloading FUP Polices..Please wait...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        } else if (DIALOG_Download_PROGRESS == 5) {
            mProgressDialog.setMessage(sDownloadMessage);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else if (DIALOG_Download_PROGRESS == 6) {
            // State 6 uses the horizontal bar with the download message; no progress value is set
            // on it here.
            mProgressDialog.setMessage(sDownloadMessage);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        return mProgressDialog;
    }

    public ProgressDialog pDialog;
}
