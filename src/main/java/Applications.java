/*
 * Lists a user's applications and, for a chosen one, its workflows or pipelines, by GET calls to
 * the local API with the stored token in the Authorization header. Each listing parses the reply
 * and registers every name with its id through AccountData.addId, so later steps can turn a
 * printed name back into an id. Deploy calls the static list methods with printing off, only to
 * fill those entries. Interactive paths print a numbered list and read a 1-based number from
 * standard input.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "app")
public class Applications implements Runnable{

    /**
     * The flags are independent; run checks them in the order apps, workflows, pipelines, so
     * several can be combined.
     */
    @CommandLine.Option(names={"-l", "--list"})
    private boolean showApps = false;

    @CommandLine.Option(names={"-w", "--workflows"})
    private boolean showWorkflows = false;

    @CommandLine.Option(names={"-p", "--pipelines"})
    private boolean showPipelines = false;

    @Override
    public void run(){
        // getCredentials runs first, and its IOException is read as no user being logged in; an
        // IOException from any later request lands in the same catch and prints the same message.
        try{
            ApiCalls.getCredentials();
            if(this.showApps){
                getApplicationsList(true);
            }
            if(this.showWorkflows){
                listWorkflows("workflows");
            }
            if(this.showPipelines){
                listWorkflows("pipelines");
            }
        }
        catch (IOException e){
            System.out.println("No user logged in, Login first");
            return;
        }

    }

    /**
     * Prints the applications, reads a 1-based pick and lists the workflows or pipelines of that
     * application, passing choice through unchanged.
     */
    private static void listWorkflows(String choice) throws  IOException{
        ArrayList<String> appList = Applications.getApplicationsList(true);
        Scanner sc = new Scanner(System.in);
        System.out.println("Enter the Number of the Application for which you want to list the "+choice);
        int appNumber = sc.nextInt();
        // The number is shifted to a 0-based index, so entering 2 picks appList.get(1); a number
        // outside 1..size throws IndexOutOfBoundsException, which run does not catch.
        getWorkflowsList(AccountData.getId(appList.get(appNumber-1)), choice, true);
    }

    /**
     * choice is both the API path segment and the parser switch: exactly "workflows" uses
     * setWorkflowIds, any other value is read as pipelines.
     */
    public static  ArrayList<String> getWorkflowsList(String appId, String choice) throws JSONException, IOException {

//        Make a GET API call to retrieve a list of workflows/pipelines for the given application
        String url_str = "http://localhost:3457/api/" +choice+ "?accountId="+AccountData.getAccountId()+"&appId="+appId;
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization",AccountData.getToken()));

        String response = ApiCalls.getResponse(url_str, parameters);

        ArrayList<String> infoList;

        if(choice.compareTo("workflows") == 0){
//            Response for workflows
            infoList = setWorkflowIds(response);
        }
        else{
//            Response for pipelines
            infoList = setPipelineIds(response);
        }

        return infoList;
    }
    public static  ArrayList<String> getWorkflowsList(String appId, String choice, Boolean listWorkflows) throws JSONException, IOException {

        ArrayList<String> infoList = getWorkflowsList(appId, choice);
        if(listWorkflows){
            Iterator itr = infoList.iterator();
            int i=1;
            System.out.println(choice+" :");
            while(itr.hasNext()){
                System.out.println(i+". "+itr.next());
                i++;
            }
            // i starts at 1, so it is still 1 after the loop only when nothing was printed.
            if(i==1){
                System.out.println("No existing "+choice);
            }
        }
        return infoList;
    } //Overloaded to view the details

    /**
     * Splits the text after "response" into {...} blocks and, for each, stores the uuid under the
     * name and envId and workflowType under the name plus "_env" and "_type"; Deploy reads "_env"
     * and "_serviceId" to build its URLs.
     */
    private static ArrayList<String> setWorkflowIds(String workflowResponse){
        ArrayList<String> workflowList = new ArrayList<>();
        ArrayList<String> response = JsonParser.extractJsonArray(workflowResponse, "response");
        for(int i=0;i<response.size();i++) {
            String workflowName, workflowId;
            workflowName = JsonParser.extractValue(response.get(i), "name");
            workflowId = JsonParser.extractValue(response.get(i), "uuid");
            String workflowEnvId = JsonParser.extractValue(response.get(i), "envId");
            String workflowType = JsonParser.extractValue(response.get(i), "workflowType");
            workflowList.add(workflowName);
            AccountData.addId(workflowName,workflowId);
            AccountData.addId(workflowName+"_env",workflowEnvId);
            AccountData.addId(workflowName+"_type",workflowType);
            ArrayList<String> services = JsonParser.extractJsonArray(response.get(i), "services");
            // Only the first service is recorded; a workflow with no services gets no
            // "_serviceName" or "_serviceId" entry.
            if(services.size()!=0){
                String service = services.get(0);
                AccountData.addId(workflowName+"_serviceName",JsonParser.extractValue(service,"name"));
                AccountData.addId(workflowName+"_serviceId",JsonParser.extractValue(service,"uuid"));
            }
        }
        return  workflowList;
    }
    /**
     * Pipelines register only name to uuid, with no suffixed entries.
     */
    private static ArrayList<String> setPipelineIds(String pipelineResponse){
        ArrayList<String> pipelineList = new ArrayList<>();
        ArrayList<String> response = JsonParser.extractJsonArray(pipelineResponse, "response");
        for(int i=0;i<response.size();i++) {
            String pipelineName, pipelineId;
            pipelineName = JsonParser.extractValue(response.get(i), "name");
            pipelineId = JsonParser.extractValue(response.get(i), "uuid");
            pipelineList.add(pipelineName);
            AccountData.addId(pipelineName,pipelineId);
        }
        return  pipelineList;
    }

    /**
     * Unlike the workflow path, this reply is parsed with org.json as resource.response, an array
     * of app objects.
     */
    public static ArrayList<String> getApplicationsList(Boolean listApps) throws JSONException, IOException{

//          Make a GET API call to retrieve a list of applications associated with the user
            String url_str = "http://localhost:3457/api/apps?accountId="+AccountData.getAccountId();
            ArrayList<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("Authorization",AccountData.getToken()));

            String appResponse = ApiCalls.getResponse(url_str, parameters);

            JSONObject appInfo = new JSONObject(appResponse);
            JSONObject resource = appInfo.getJSONObject("resource");
            JSONArray response = resource.getJSONArray("response");
            ArrayList<String> appList = setAppIds(response);
            if(listApps){
                Iterator itr = appList.iterator();
                System.out.println("Applications:");
                int i=1;
                while(itr.hasNext()){
                    System.out.println(i+". "+itr.next());
                    i++;
                }
                // Example: apps A and B print "1. A" and "2. B" and leave i at 3; with no apps i
                // stays 1 and the empty message prints.
                if(i==1){
                    System.out.println("No applications to show");
                }
            }
            return appList;

    }

    /**
     * Stores each appId under its app name; getString throws JSONException if an app lacks "name"
     * or "appId".
     */
    private static ArrayList<String> setAppIds(JSONArray response){
        ArrayList<String> appList = new ArrayList<>();
        for(int i=0;i<response.length();i++){
            JSONObject app = (JSONObject) response.get(i);
            appList.add(app.getString("name"));
            AccountData.addId(app.getString("name"),app.getString("appId"));
        }
        return appList;
    }

    public static void main(String[] args){
        CommandLine.run(new Applications(), args);
    }
}
