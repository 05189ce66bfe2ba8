/*
 * Approves or rejects a paused execution: it fetches the account's executions, prints a numbered
 * list of those with status PAUSED, reads the user's pick and a Y/N answer, and sends a PUT to
 * that execution's approval endpoint. getApprovalData fills the data array that approveWorkflow
 * then indexes, so it must run before the pick is used. With -c, a comment line is read and
 * escaped into the JSON body.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "approve")
public class Approve implements Runnable{

    /**
     * getApprovalData replaces it with one as long as the response and fills it from index 0.
     */
    ApprovalDetails data[] = new ApprovalDetails[10];
    /**
     * Stays null without -c; the payload then sends an empty comment.
     */
    String comment;
    @CommandLine.Option(names = {"-c", "--comment"})
    boolean commentIsTrue=false;

    @Override
    public void run(){
        try{
            ApiCalls.getCredentials();
            approveWorkflow();
        }
        catch (IOException e) {
            System.out.println("No user logged in, Login first");
        }

    }

    public void approveWorkflow(){
        Scanner input = new Scanner(System.in);
        System.out.println("Choose the Workflow to approve");
        try {
            // The numbered list is printed before the number is read. If fetching it fails, the
            // stack trace prints.
            getApprovalData();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nothing was listed, because the call failed or no execution is paused
        if(this.data.length == 0 || this.data[0] == null){
            return;
        }
        // The printed list is 1-based, so entering 1 selects data[0]; a number past the listed
        // entries reaches a null slot.
        int approvalNumber = input.nextInt() - 1;
        System.out.println("Enter Y/N to APPROVE/REJECT and press Enter");
        String approveStatus = input.next();
        String action ="";
        // Only Y, y, N or n are accepted; any other answer returns before a request is sent.
        if(approveStatus.equals("Y") || approveStatus.equals("y")){
            action = "APPROVE";
        }
        else if (approveStatus.equals("N") || approveStatus.equals("n")){
            action = "REJECT";
        }
        else {
            System.out.println("Enter a Valid Argument");
            return;
        }

        // input.next() leaves the rest of the Y/N line unread on the first scanner; a new Scanner
        // keeps nextLine from returning just that remainder.
        input = new Scanner(System.in);
        if(commentIsTrue) {
            System.out.println("Enter your Comment");
            this.comment = input.nextLine();
        }

        // The execution uuid goes in the path and its appId in the query; routingId carries the
        // account id.
        String url= "http://localhost:3457/api/executions/"+this.data[approvalNumber].getUUID()+"/approval?appId="+ this.data[approvalNumber].getAppId()+"&routingId="+ AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization", AccountData.getToken()));
        String requestPayload = getRequestPayload(this.data[approvalNumber].getApprovalId(),action);
        ApiCalls.sendPutRequest(url,requestPayload,parameters);

    }
    /**
     * The array is sized to all executions but filled only with PAUSED ones from index 0, and
     * count tracks how many. Example: 5 executions with 2 paused give a length-5 array with
     * entries at 0 and 1 and nulls after, printed as "1]" and "2]".
     */
    public void getApprovalData() throws JSONException, IOException {
        String url = "http://localhost:3457/api/executions?accountId="+AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("Authorization", AccountData.getToken()));
        String approvalResponse = ApiCalls.getResponse(url, parameters);

        JSONObject approvalInfo = new JSONObject(approvalResponse);
        JSONObject resource = approvalInfo.getJSONObject("resource");
        JSONArray response = resource.getJSONArray("response");
        int count =0;
        this.data = new ApprovalDetails[response.length()];
        for(int i=0;i<response.length();i++) {
            JSONObject deploymentInstance = (JSONObject) response.get(i);
           if(deploymentInstance.getString("status").equals("PAUSED")) {
                String approvalData = "Application: "+ deploymentInstance.getString("appName")
                        + "\n   Pipeline: " + deploymentInstance.getString("name")
                        + "\n   ReleaseNo: " + deploymentInstance.getString("releaseNo");
                String appId = deploymentInstance.getString("appId");
                String approvalId = getApprovalId(deploymentInstance);
                String UUID = deploymentInstance.getString("uuid");
                this.data[count++] = new ApprovalDetails(approvalData, appId, approvalId,UUID);
            }
        }
        for(int j=0;j<count;j++)
            System.out.println((j+1)+"] "+this.data[j].getApprovalData());

        if(count ==0 ){
            System.out.println("No Pending Approvals");
        }

    }

    /**
     * Scans the stage executions in order and returns the first approvalId found in a stage's
     * stateExecutionData, or "" when no stage has one.
     */
    public String getApprovalId( JSONObject deploymentInstance){

            JSONObject pipelineExecution = deploymentInstance.getJSONObject("pipelineExecution");
            JSONArray pipelineStageExecutions = pipelineExecution.getJSONArray("pipelineStageExecutions");
            String approvalId= "";
            for(int i=0;i<pipelineStageExecutions.length();i++) {
                JSONObject pipelineStage = (JSONObject) pipelineStageExecutions.get(i);
                JSONObject stateExecutionData = pipelineStage.getJSONObject("stateExecutionData");
                if(stateExecutionData.has("approvalId")) {
                    approvalId = stateExecutionData.getString("approvalId");
                    break;
                }
            }

            return approvalId;
    }

    /**
     * Builds {"approvalId":...,"comments":...,"action":...} by concatenation; action is always
     * APPROVE or REJECT here. Example: the comment say "ok" becomes say \"ok\" in the body.
     */
    private String getRequestPayload(String approvalId, String action){
        // Escape the user-entered comment so it cannot break out of the JSON string
        String safeComment = this.comment == null ? "" : this.comment.replace("\\", "\\\\").replace("\"", "\\\"");
        String requestPayload ="{";
        requestPayload += "\"approvalId\":\""+approvalId+"\",";
        requestPayload += "\"comments\":\""+safeComment+"\",";
        requestPayload += "\"action\":\""+action+"\"}";
        return requestPayload;
    }

    public static void main(String[] args){
        CommandLine.run(new Approve(), args);
    }
}
