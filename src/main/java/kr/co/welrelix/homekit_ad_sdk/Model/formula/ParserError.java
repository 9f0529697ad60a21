/*
 * Checked exception that carries a parse or evaluation failure as an ErrorDataSet.ParserError
 * code. It also carries the offending token text and, for argument-count errors, the count found.
 * No message is passed to Exception, so the details can be read only through these fields.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula;

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;

public class ParserError extends Exception {

    public ErrorDataSet.ParserError errorCode;
    public String tokens;
    /**
     * Stays 0 unless the three-argument constructor sets it.
     */
    public int parameterCount;

    public ParserError(ErrorDataSet.ParserError geterrorCode) {
        this.errorCode = geterrorCode;
    }

    public ParserError(ErrorDataSet.ParserError geterrorCode, String token) {
        this.errorCode = geterrorCode;
        this.tokens = token;
    }

    public ParserError(ErrorDataSet.ParserError geterrorCode, String token, int count) {
        this.errorCode = geterrorCode;
        this.tokens = token;
        this.parameterCount = count;
    }

    public ParserError(ErrorDataSet.ParserError geterrorCode, Character ch, String temp) {
        this.errorCode = geterrorCode;
        this.tokens = temp;
    }

    public ErrorDataSet.ParserError getErrorCode() {
        return this.errorCode;
    }

    public String getTokens() {
        return this.tokens;
    }

    public int getParameterCount() {
        return this.parameterCount;
    }
}
