package in.co.lanleto.snutility;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Posts the JSON backup of the Policies table to the backup web service, whose address is the
 * default SharedPreferences key "BackupURL". Gives back the strings of the JSON array that the
 * service answers, or null when the post fails or its status is not 2xx.
 */
public class WebPoliciesFUPJSON extends AsyncTask<Void, Void, ArrayList<String>> {
    private final Context context;
    private final String json;

    public WebPoliciesFUPJSON(Context context, String json) {
        this.context = context;
        this.json = json;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("BackupURL", "http://localhost:8080/");
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            HttpResponse response = client.execute(httpPost);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status > 299) {
                return null;
            }
            JSONArray reply = new JSONArray(body);
            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < reply.length(); i++) {
                result.add(reply.getString(i));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
