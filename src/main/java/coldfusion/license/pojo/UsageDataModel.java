/*
 * A plain bean for one usage record, with a getter and setter for each JSON key.
 */
package coldfusion.license.pojo;

/** One usage record of the usage log: {"no": ..., "status": ..., "timestamp": ...}. */
public class UsageDataModel {
  /**
   * Boxed, so a record without a number keeps null rather than 0.
   */
  private Long no;
  private String status;
  /**
   * Kept as text, never parsed here.
   */
  private String timestamp;

  public Long getNo() {
    return this.no;
  }
  public void setNo(Long no) {
    this.no = no;
  }

  public String getStatus() {
    return this.status;
  }
  public void setStatus(String status) {
    this.status = status;
  }

  public String getTimestamp() {
    return this.timestamp;
  }
  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }
}
