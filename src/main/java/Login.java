/*
 * Reads a user name and a password from standard input, sends them as HTTP Basic credentials to
 * the login endpoint, and writes the answer's resource object to the token file.
 * ApiCalls.getCredentials later reads that file back into AccountData for the other commands. An
 * empty answer stops before any request is sent. An IOException from the request or from the file
 * write is reported as a failed login.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "login")
public class Login implements Runnable{

    @Override
    public void run(){
        Scanner input = new Scanner(System.in);
        System.out.println("Enter the Username");
        String userName = input.nextLine();
        System.out.println("Enter the Password");
        String password = input.nextLine();
        // Only a line with nothing on it is refused here; a line of spaces is still sent to the
        // server.
        if(userName.equals("") || password.equals("")){
            System.out.println("Username and Password cannot be empty");
            return;
        }
        try {
            loginUser(userName, password);
        } catch (IOException e) {
            System.out.println("Login Failed, check the Username and Password");
        }
    }

    /**
     * The server checks the Basic credentials and answers with a token and the account id, which
     * are written to the token file.
     */
    private void loginUser(String userName, String password) throws IOException {
        String url = "http://localhost:3457/api/users/login";
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        // Basic authentication sends "name:password" as UTF-8 and then Base64, so "alice" with
        // "s3cret" is encoded from "alice:s3cret".
        String credentials = Base64.getEncoder().encodeToString((userName+":"+password).getBytes(StandardCharsets.UTF_8));
        parameters.add(new Pair<>("Authorization", "Basic "+credentials));
        String loginResponse = ApiCalls.getResponse(url, parameters);
        // The resource object carries the "token" and "accountId" keys that getCredentials reads,
        // so it is stored as it is.
        JSONObject resource = new JSONObject(loginResponse).getJSONObject("resource");
        // Files.write creates the file or overwrites it, so a later login replaces the earlier
        // token.
        Files.write(Paths.get(AccountData.getTokenFile()), resource.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Logged in Successfully");
    }

    public static void main(String[] args){
        CommandLine.run(new Login(), args);
    }
}
