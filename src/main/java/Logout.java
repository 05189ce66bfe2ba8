/*
 * Logs the user out by deleting the credentials file whose path AccountData.getTokenFile gives, if
 * it exists; the success message prints even when no file was present, and an IOException prints a
 * stack trace.
 */
import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import picocli.CommandLine;

@CommandLine.Command(name = "logout")
public class Logout implements Runnable{

    @Override
    public void run(){

//        Beginning of the Logout flow
        try {
            logoutUser();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void logoutUser() throws IOException, JSONException {

        File credentialsFile = new File(AccountData.getTokenFile());
        if(credentialsFile.exists()){
            credentialsFile.delete();
        }
        System.out.println("Logged out Successfully");

    }

    public static void main(String[] args){
        CommandLine.run(new Logout(), args);
    }

}
