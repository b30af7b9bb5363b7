package com.pelrofen.common;

/**
 * A failed call to one of the SDK's services: the HTTP status of the answer, or 0 when no answer
 * came.
 */
public class ApiException extends Exception
{
  private final int code;

  public ApiException(int code, String message)
  {
    super(message);
    this.code = code;
  }

  public int getCode()
  {
    return this.code;
  }
}
