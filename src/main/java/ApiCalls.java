import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javafx.util.Pair;

import org.json.JSONObject;

/**
 * The HTTP calls to the server's REST API. Each pair of headers is set as a request header.
 */
public class ApiCalls {

    /**
     * Loads the token and the account id from the token file into AccountData. With no file it
     * throws IOException, which the callers report as "No user logged in, Login first".
     */
    public static void getCredentials() throws IOException {
        String credentials = new String(Files.readAllBytes(Paths.get(AccountData.getTokenFile())), StandardCharsets.UTF_8);
        JSONObject credentialsJson = new JSONObject(credentials);
        AccountData.setToken(credentialsJson.getString("token"));
        AccountData.setAccountId(credentialsJson.getString("accountId"));
    }

    public static String getResponse(String url, ArrayList<Pair<String, String>> headers) throws IOException {
        return sendRequest("GET", url, null, headers);
    }

    public static void sendPostRequest(String url, String body, ArrayList<Pair<String, String>> headers) throws IOException {
        sendRequest("POST", url, body, headers);
    }

    public static void sendPutRequest(String url, String body, ArrayList<Pair<String, String>> headers){
        try {
            sendRequest("PUT", url, body, headers);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request with the JSON body, if any, and returns the answer's body as text. An answer
     * of 400 or more makes getInputStream throw IOException.
     */
    private static String sendRequest(String method, String url, String body, ArrayList<Pair<String, String>> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        for(Pair<String, String> header : headers){
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if(body != null){
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try(OutputStream output = connection.getOutputStream()){
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try(InputStream input = connection.getInputStream()){
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
