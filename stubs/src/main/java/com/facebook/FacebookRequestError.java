// Stand-in for the Facebook SDK's FacebookRequestError: the error a Graph request answered with.
package com.facebook;

public final class FacebookRequestError
{
    private final int m_errorCode;
    private final String m_errorType;
    private final String m_errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage)
    {
        m_errorCode = errorCode;
        m_errorType = errorType;
        m_errorMessage = errorMessage;
    }

    @Override
    public String toString()
    {
        return "{HttpStatus: 400, errorCode: " + m_errorCode + ", errorType: " + m_errorType + ", errorMessage: " + m_errorMessage + "}";
    }
}
