/**
 * One pending approval: the text shown to the user and the ids the approval call needs.
 */
public class ApprovalDetails {

    private String approvalData;
    private String appId;
    private String approvalId;
    private String UUID;

    public ApprovalDetails(String approvalData, String appId, String approvalId, String UUID){
        this.approvalData = approvalData;
        this.appId = appId;
        this.approvalId = approvalId;
        this.UUID = UUID;
    }

    public String getApprovalData(){
        return approvalData;
    }

    public String getAppId(){
        return appId;
    }

    public String getApprovalId(){
        return approvalId;
    }

    public String getUUID(){
        return UUID;
    }
}
