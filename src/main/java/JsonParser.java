import java.util.ArrayList;

/**
 * Pulls values out of response text by scanning characters and braces instead of parsing the JSON.
 */
public class JsonParser {

    /**
     * Skips past {...} blocks until it finds key outside them, then returns the text between the
     * next ':' and the next ','. The value must be followed by a comma. Surrounding quotes are
     * stripped. For example, {"a":{"name":"x"},"name":"y","k":1} with key name gives y.
     */
    public static String extractValue(String response, String key){

        int start = 1;
        int keyEnd = response.indexOf(key)+key.length()+1;
        int bracesOpen = response.indexOf("{",start);
        int bracesClose;
        while (bracesOpen <keyEnd && bracesOpen!=-1){
            // The block ends at the brace that balances it, so nested blocks are skipped whole
            int count = 0;
            bracesClose = bracesOpen;
            for(int j=bracesOpen;j<response.length();j++){
                if(response.charAt(j) == '{'){
                    count++;
                }
                else if(response.charAt(j) == '}'){
                    count--;
                }
                if(count==0){
                    bracesClose = j;
                    break;
                }
            }
            start = bracesClose+1;
            if(bracesClose>keyEnd) {
                keyEnd = response.indexOf(key, bracesClose + 1)+key.length()+1;
            }
            bracesOpen = response.indexOf("{",start);
        }
        String value;
        String keyRemoved = response.substring(keyEnd);
        int valueStart = keyRemoved.indexOf(":")+1;
        value = keyRemoved.substring(valueStart);
        int valueEnd = value.indexOf(",");
        value = value.substring(0, valueEnd);
        if(value.charAt(0)=='\"'){
            value = value.substring(1,value.length()-1);
        }
        return value;
    }

    /**
     * Returns the first balanced {...} block after key. Braces inside string values are counted
     * too.
     */
    public static String extractJson(String response,String key){

        int keyEnd = response.indexOf(key)+key.length()+1;

//        The response with the given key removed from it
        String keyRemoved = response.substring(keyEnd);

        int valueStart = keyRemoved.indexOf("{");


        int count=0, valueEnd = valueStart;

        for(int i=valueStart;i<keyRemoved.length();i++){

            if(keyRemoved.charAt(i) == '{'){
                count++;
            }
            else if(keyRemoved.charAt(i) == '}'){
                count--;
            }
            if(count==0){
                valueEnd = i+1;
                break;
            }

        }
        return keyRemoved.substring(valueStart,valueEnd);
    }


    /**
     * Collects every balanced {...} block from after key to the end of the text. If no '{'
     * follows, the list is empty. A block that is never closed runs to the end of the text.
     */
    public static ArrayList<String> extractJsonArray(String response, String key){

        int keyEnd = response.indexOf(key)+key.length()+1;  // The key is present is the string so we get the index of the character after it.

//        The response with the given key removed from it
        String keyRemoved = response.substring(keyEnd);

//      The index of character "[" indicating the start of Json Array
        int valueStart = keyRemoved.indexOf("[");

        ArrayList<String> jsonArray = new ArrayList<String>();

        valueStart = keyRemoved.indexOf("{");

        while(valueStart!=-1){
            int count=0, valueEnd = keyRemoved.length();
            for(int j=valueStart;j<keyRemoved.length();j++){
                if(keyRemoved.charAt(j) == '{'){
                    count++;
                }
                else if(keyRemoved.charAt(j) == '}'){
                    count--;
                }
                if(count==0){
                    valueEnd = j+1;
                    break;
                }
            }

            jsonArray.add(keyRemoved.substring(valueStart,valueEnd));
            // Resumes after the block just taken, so nested objects are not added as separate
            // entries.
            keyRemoved = keyRemoved.substring(valueEnd);
            valueStart = keyRemoved.indexOf("{");
        }

        return jsonArray;
    }
}
