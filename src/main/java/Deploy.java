/*
 * Starts a workflow deployment by POSTing to the executions endpoint, either from the -a, -w and
 * -b options or by walking the user through numbered choices of application, workflow and build.
 * Both paths first call the Applications listings and setArtifactId, which register names with ids
 * in AccountData, and then look those ids up by name to build the URL and JSON body. The lookups
 * depend on the entries those earlier calls register, so their order matters.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "deploy")
public class Deploy implements Runnable{

    /**
     * Without -i, all three of -a, -w and -b must be non-empty, or only the usage box prints.
     */
    @CommandLine.Option(names = {"-i","--interactive"})
    boolean isInteractive = false;
    @CommandLine.Option(names = {"-a", "--application"})
    String appName = "";
    @CommandLine.Option(names = {"-w","--Workflow"})
    String workflowName = "";
    @CommandLine.Option(names = {"-b", "--BuildVersion"})
    String build ="";
    /**
     * Fixed to "workflows", so deployments always list and resolve workflows, never pipelines.
     */
    String choice= "workflows";
    @Override
    public void run(){
        try{
            ApiCalls.getCredentials();
            if(isInteractive)
                deployApplicationInteractive(choice);
            else
                if(appName.equals("")|| build.equals("") || workflowName.equals("")){
                    System.out.println("------------------------------------------------------------------------------------------");
                    System.out.println("|\t\t\tUse the '-i' option for Interactive flow                         |\n| \t\t\t\t\t OR                                              |\n| Enter Application,Workflow and Build Number for Deployment alongside their options     |");
                    System.out.println("------------------------------------------------------------------------------------------");

                }
            else
                    deployApplication(choice);
        }
        catch (IOException e) {
            System.out.println("No user logged in, Login first");
            return;
        }
    }

    /**
     * The two listing calls run with printing off only to register ids. build is passed to
     * AccountData.getId as given, and setArtifactId registers artifact ids under labels of the
     * form "Build# " plus the build number.
     */
    public void deployApplication(String choice) throws  IOException{
        Applications.getApplicationsList(false);
        Applications.getWorkflowsList(AccountData.getId(appName),choice,false);
        setArtifactId(appName,workflowName,false);
        // envId comes from the workflow's "_env" entry set while listing workflows; routingId
        // carries the account id.
        String url = "http://localhost:3457/api/executions?appId="+AccountData.getId(appName)+
                "&envId="+AccountData.getId(workflowName+"_env")+"&routingId="+AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization",AccountData.getToken()));
        String requestPayload = getRequestPayload(workflowName,build);
        ApiCalls.sendPostRequest(url, requestPayload, parameters);
        System.out.println("Deployment Started");
    }

    /**
     * Each prompt prints a numbered list and reads a 1-based number, so entering 1 picks index 0;
     * the chosen names then feed the same URL and payload as the non-interactive path.
     */
    public void deployApplicationInteractive(String choice) throws IOException{
        Scanner input = new Scanner(System.in);
        System.out.println("Choose the application for deployment");
        ArrayList<String> appList = Applications.getApplicationsList(true);
        int appNumber = input.nextInt();
        System.out.println("Choose the workflow for deployment");
        ArrayList<String> workflowList = Applications.getWorkflowsList(AccountData.getId(appList.get(appNumber - 1)),choice, true);
        int workflowNumber = input.nextInt();
        System.out.println("Choose Build/Version");
        ArrayList<String> artifactVersions = setArtifactId(appList.get(appNumber - 1), workflowList.get(workflowNumber - 1),true);
        int artifactNumber = input.nextInt();
        String url = "http://localhost:3457/api/executions?appId="+AccountData.getId(appList.get(appNumber - 1))+
                "&envId="+AccountData.getId(workflowList.get(workflowNumber - 1)+"_env")+"&routingId="+AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization",AccountData.getToken()));
        String requestPayload = getRequestPayload(workflowList.get(workflowNumber - 1),artifactVersions.get(artifactNumber - 1));
        ApiCalls.sendPostRequest(url, requestPayload, parameters);
        System.out.println("Deployment Started");
    }


    /**
     * Queries artifacts for the app, the workflow's environment and its first service, and
     * registers each artifact uuid under a label built from metadata.buildNo. Example: buildNo
     * "42" gives "Build# 42", which is both listed and used as the lookup key.
     */
    private ArrayList<String> setArtifactId(String appName, String workflowName) throws IOException{
        String url = "http://localhost:3457/api/artifacts?appId="+AccountData.getId(appName)+"&envId="+AccountData.getId(workflowName+"_env")+"&serviceId="+AccountData.getId(workflowName+"_serviceId");
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization",AccountData.getToken()));
        String artifactResponse = ApiCalls.getResponse(url, parameters);
        JSONObject appInfo = new JSONObject(artifactResponse);
        JSONObject resource = appInfo.getJSONObject("resource");
        JSONArray response = resource.getJSONArray("response");
        ArrayList<String> artifactVersions = new ArrayList<>();
        for(int i=0;i<response.length();i++){
            JSONObject artifact = ( JSONObject) response.get(i);
            JSONObject artifactData = artifact.getJSONObject("metadata");
            artifactVersions.add("Build# "+artifactData.getString("buildNo"));
            AccountData.addId("Build# "+artifactData.getString("buildNo"),artifact.getString("uuid"));
        }
        return artifactVersions;
    }
    /**
     * Unlike the other listings, an empty result prints only the heading, with no empty message.
     */
    private ArrayList<String> setArtifactId(String appName,String workflowName, Boolean listVersions) throws  IOException{
        ArrayList<String> artifactVersions = setArtifactId(appName, workflowName);
        if(listVersions) {
            Iterator itr = artifactVersions.iterator();
            System.out.println("Versions:");
            int i=1;
            while(itr.hasNext()){
                System.out.println(i+". "+itr.next());
                i++;
            }
        }
        return artifactVersions;
    }

    /**
     * workflowType is fixed to ORCHESTRATION and the execution credential to SSH; artifact is a
     * "Build# n" label turned into its uuid, and workflow is a name turned into the
     * orchestrationId.
     */
    private String getRequestPayload(String workflow, String artifact){
        String requestPayload ="{";
        requestPayload += "\"workflowType\":\"ORCHESTRATION\",";
        requestPayload += "\"artifacts\":[{"
                        +"\"uuid\":\""+AccountData.getId(artifact)+"\"}],";
        requestPayload += "\"artifactVariables\":null,";
        requestPayload += "\"executionCredential\":{\"executionType\":\"SSH\"},";
        requestPayload += "\"workflowVariables\":{},";
        requestPayload += "\"notes\":null,";
        requestPayload += "\"excludeHostsWithSameArtifact\":false,";
        requestPayload += "\"notifyTriggeredUserOnly\":false,";
        requestPayload += "\"orchestrationId\":\""+AccountData.getId(workflow)+"\"}";
        return requestPayload;
    }
    public static void main(String[] args){
            CommandLine.run(new Deploy(), args);
    }
}
