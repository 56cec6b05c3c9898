package com.evletor.rfm.iab;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it the IabResult (return code) which originally
 * caused it.
 */

public class IabException extends Exception {
  IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
  public IabException(IabResult result) {
    this(result, null);
  }
  public IabException(int response, String message, Exception cause) {
    this(new IabResult(response, message), cause);
  }
  /**
   * Every other constructor ends here, so the exception message is always the IabResult message,
   * which already includes the response description.
   */
  public IabException(IabResult r, Exception cause) {
    super(r.getMessage(), cause);
    result = r;
  }
  /** Returns the IabResult (with error code/message) associated with this exception. */
  public IabResult getResult() { return result; }
}
