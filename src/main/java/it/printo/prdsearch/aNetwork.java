package it.printo.prdsearch;

import java.net.HttpURLConnection;
import java.net.URL;

// checks that the web service's host answers; the screens call it off the UI thread
public class aNetwork {

    public static boolean isConnected() {
        try {
            HttpURLConnection hcCheck = (HttpURLConnection) new URL("http://www.service-host.example/").openConnection();
            hcCheck.setConnectTimeout(5000);
            hcCheck.setReadTimeout(5000);
            boolean bAnswer = hcCheck.getResponseCode() == HttpURLConnection.HTTP_OK;
            hcCheck.disconnect();
            return bAnswer;
        } catch (Exception e) {
            return false;
        }
    }
}
