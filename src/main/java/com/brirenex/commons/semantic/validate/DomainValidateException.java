/*
 * Holds a domain validation failure that can carry a list of child failures, one for each
 * conflict, whose messages getMessage joins under a header. It also carries an optional
 * ErrorDescriptor for clients. Callers use the list constructor and then add children through
 * getExceptionSeries.
 */
package com.brirenex.commons.semantic.validate;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DomainValidateException extends Exception {


  public DomainValidateException() {
    super();
  }

  public DomainValidateException(String s) {
    super(s);
  }

  public DomainValidateException(Throwable cause) {
    super(cause);
  }

  public DomainValidateException(String message, Throwable cause) {
    super(message, cause);
  }


  /**
   * Null unless the list constructor was used. That constructor copies the given list, and the
   * getter returns the copy itself, so adding to the returned list adds to the exception.
   */
  protected List<DomainValidateException> exceptionSeries;

  public DomainValidateException(String message, List<DomainValidateException> exceptionSeries){
    super(message);
    this.exceptionSeries = new ArrayList<DomainValidateException>(exceptionSeries);
  }

  public List<DomainValidateException> getExceptionSeries() {
    return exceptionSeries;
  }

  /**
   * Without a series this is the plain message. With one, the header and each child's message each
   * end with a newline; for example, header "H" and children "A" and "B" give "H\nA\nB\n".
   */
  public String getMessage()
    {
        if (exceptionSeries == null)
            return super.getMessage();
        StringBuffer sb = new StringBuffer();
        sb.append(super.getMessage()).append("\n");
        for (Iterator iter = exceptionSeries.iterator(); iter.hasNext();)
        {
            DomainValidateException ex = (DomainValidateException) iter.next();
            sb.append(ex.getMessage()).append('\n');
        }

        return sb.toString();
    }

  /**
   * What the error is, for clients: a code, a message and properties naming what is wrong. Null
   * unless set.
   */
  protected ErrorDescriptor errorDescriptor;

  public ErrorDescriptor getErrorDescriptor() {
    return errorDescriptor;
  }

  public void setErrorDescriptor(ErrorDescriptor errorDescriptor) {
    this.errorDescriptor = errorDescriptor;
  }

}
