package app.landenor.landenor_denki_club.club_2019;

import app.landenor.landenor_denki_club.AppConfig;

/**
 * Customer signature for the review form, opened by the review list's confirm button (request
 * code 1) with EXTRA_JOB_ID and EXTRA_JOB_STATUS. Confirm uploads the signature picture, then
 * posts the answers of Tab_JobList_Summary_Review, and returns "SUMMARY_REVIEW_SUCCESS".
 */
public class Tab_JobList_Summary_Signature_Review extends Tab_JobList_Summary_Signature {

    @Override
    protected boolean isReadOnly() {
        return false;
    }

    @Override
    protected void submitRows(ApiClient apiClient) {
        apiClient.loadPostData(new com.google.gson.Gson().toJsonTree(AppConfig.session.reviewItems).getAsJsonArray(), jobId,
                new ApiClient.PostDataCallback() {
                    @Override
                    public void onSuccess() {
                        finishWithResult("SUMMARY_REVIEW_SUCCESS");
                    }

                    @Override
                    public void onFailure(String error) {
                        showFailure(error);
                    }
                });
    }
}
