import java.io.File;
import java.util.HashMap;

/**
 * The signed-in user's token and account id, and the name-to-id map that the list calls fill and
 * later calls of the same run read.
 */
public class AccountData {

    private static String accountId;
    private static String token;
    private static HashMap<String, String> ids = new HashMap<>();

    public static void addId(String name, String id){
        ids.put(name, id);
    }

    /**
     * Gives null for a name that no list call has added.
     */
    public static String getId(String name){
        return ids.get(name);
    }

    public static String getAccountId(){
        return accountId;
    }

    public static void setAccountId(String accountId){
        AccountData.accountId = accountId;
    }

    public static String getToken(){
        return token;
    }

    public static void setToken(String token){
        AccountData.token = token;
    }

    /**
     * The token file sits in the user's home directory, read at each call.
     */
    public static String getTokenFile(){
        return System.getProperty("user.home") + File.separator + ".deploy_token.json";
    }
}
