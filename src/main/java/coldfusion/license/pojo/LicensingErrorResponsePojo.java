/*
 * Carries the errorCode from the licence server's error body, and unknown JSON fields are ignored.
 */
package coldfusion.license.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The licence server's 400 body. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicensingErrorResponsePojo {
  private String errorCode;

  public String getErrorCode() {
    return this.errorCode;
  }
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }
}
