import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javafx.util.Pair;

import picocli.CommandLine;

@CommandLine.Command(name = "status")
public class Status implements Runnable{
    @CommandLine.Option(names = {"-f", "--failed"}, description = "Lists all the failed deployments")
    private boolean showFailed = false;
    @CommandLine.Option(names = {"-s", "--success"}, description = "Lists all the successful Deployments")
    private boolean showSuccess = false;
    @CommandLine.Option(names = {"-lh", "--lastHour"}, description = "To list the Status of the deployments in the last hour.")
    private boolean lastHour = false;
    @CommandLine.Option(names = {"-a", "--application"})
    private String application = "";
    @CommandLine.Option(names = {"-t", "--time"}, description = "The input expected is of type String with and <Integer> followed by \'h\' for hours and \'d\' for days.")
    private String time = "";


    @Override
    public  void run() {
            try {
                // Any IOException, whether from reading credentials or from the HTTP call in
                // showStatus, is reported as "not logged in".
                ApiCalls.getCredentials();
                showStatus();
            }  catch(IOException e){
                System.out.println("No user logged in, Login first");
            } catch(NumberFormatException e){
                System.out.println("Enter Valid Parameter for the option --time/-t ");
            }

    }

    /*
        This Function makes an HTTP call to the endpoint  to fetch the status of different deployments
     */
    private void showStatus() throws IOException{
        //this call is made to get the details of all the executions under the given account
        String url = "http://localhost:3457/api/executions?accountId=" + AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters=new ArrayList<>();
        parameters.add(new Pair<>("Authorization", AccountData.getToken()));
        String statusResponse = ApiCalls.getResponse(url, parameters);
        ArrayList<String> status = getStatusDetails(statusResponse);
        Iterator<String> iterator = status.iterator();
        if(status.size()!=0){
            System.out.println("Status:\n");
            int index=1;
            while (iterator.hasNext()){
                System.out.println(index + ". " + iterator.next());
                index = index + 1;
            }
        } else{
            System.out.println("No Deployments to show!");
        }


    }



    /*
     This function fetches all the important details like name,env,pipeline,status and time from each execution and adds them in a
     formatted string to the list
     */
    private ArrayList<String> getStatusDetails(String statusResponse) {
        String resource = JsonParser.extractJson(statusResponse, "resource");
        ArrayList<String> response = JsonParser.extractJsonArray(resource, "response");
        ArrayList<String> status = new ArrayList<>();
        ArrayList<String> failedDeployments = new ArrayList<>();
        ArrayList<String> successfulDeployments = new ArrayList<>();
        ArrayList<String> appDeployments = new ArrayList<>();
        ArrayList<String> lastHourDeployments = new ArrayList<>();
        ArrayList<String> timeCustomdeployments = new ArrayList<>();
        long customTimeDiff = 0;
        // the --time option is only parsed when it was given
        if(!time.equals("")){
            // Everything but the last character must be an integer, so "h" alone or "2.5d" makes
            // parseInt throw NumberFormatException, which run() reports as an invalid --time.
            String intString = time.substring(0,time.length()-1);
            long numberOfdayOrHour = Integer.parseInt(intString);
            char dayOrHour = time.charAt(time.length()-1);
            long multiplicationFactor=0;
            if(dayOrHour == 'h'){
                multiplicationFactor=3600000;
            }
            else if(dayOrHour == 'd'){
                multiplicationFactor=86400000;
            }
            else{
                throw new NumberFormatException(time);
            }
            // For example, "3h" gives 3 × 3600000 = 10800000 ms. An unknown suffix is reported
            // like a bad number, and nothing is listed.
            customTimeDiff = multiplicationFactor*numberOfdayOrHour;
        }
        for (int i = 0; i < response.size(); i++) {
            long currentTime = System.currentTimeMillis();
            String workflowName = JsonParser.extractValue(response.get(i), "name");
            String appName = JsonParser.extractValue(response.get(i), "appName");
            String envName = JsonParser.extractValue(response.get(i), "envName");
            String deploymentStatus = JsonParser.extractValue(response.get(i), "status");
            // createdAt is read as epoch milliseconds, matching currentTimeMillis() and Date. A
            // missing or non-numeric value throws.
            long deploymentTime = Long.parseLong(JsonParser.extractValue(response.get(i), "createdAt"));
            long timeDifference = currentTime - deploymentTime;

            JsonParser.extractJson(response.get(i), "executionArgs");

            // The time is shown in the JVM's default time zone, and z appends the zone name.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm z");
            java.util.Date date = new java.util.Date(deploymentTime);
            String entry = "Application : " + appName + "\nEnvironment : "
                    + envName + "\nWorkflow/Pipeline : "
                    + workflowName  +  "\nStatus : "
                    + deploymentStatus  + "\nTime : " + formatter.format(date) + "\n";
            status.add(entry);
            // The match is exact and case-sensitive.
            if(deploymentStatus.compareTo("FAILED") == 0){
                failedDeployments.add(entry);
            }
            if(deploymentStatus.compareTo("SUCCESS") == 0){
                successfulDeployments.add(entry);
            }
            // application defaults to "", so this list is only returned when -a was given.
            if(appName.compareTo(application) == 0){
                appDeployments.add(entry);
            }
            // One hour is 3600000 ms. The comparison is strict, so an entry exactly one hour old
            // is excluded.
            if(timeDifference < 60*60*1000){
                lastHourDeployments.add(entry);
            }
            if(timeDifference < customTimeDiff){
                timeCustomdeployments.add(entry);
            }
        }
        // Only one filter applies, in this order: --failed, then --success, then --application,
        // then --lastHour, then --time. Later flags are ignored when an earlier one is set, and
        // with none set every entry is returned.
        if(showFailed){
            return failedDeployments;
        } else if(showSuccess){
            return successfulDeployments;
        } else if(application.length()!=0){
            return appDeployments;
        }else if(lastHour)
        {
            return lastHourDeployments;
        }
        else if(!time.equals(""))
        {
            return timeCustomdeployments;
        }
        return status;
    }



    public static void main(String[] args) {
        CommandLine.run(new Status(), args);
    }
}
