package app.landenor.libs;

/**
 * One notification of the technician's job history (ApiClient.loadJobHistory).
 * status "1" means unread.
 */
public class NotiItem {
    public String jobId;
    public String jobType;
    public String status;
    public String name;
    public String lastName;
    public String message;
    public String appointmentDatetime;
    public String address;
    public String subDistrict;
    public String district;
    public String province;
    public String postalCode;
    public String radius;
}
