// Stand-in for the LINE sign-in SDK (com.linecorp.linesdk), which is not served here.
// The outcome of a sign-in, as handed back in the result Intent.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
