package com.bridavex.jmapp.util.aipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an Alipay result string: resultStatus={9000};memo={...};result={...}.
 */
public class PayResult {

    private static final Pattern STATUS = Pattern.compile("resultStatus=\\{(.*?)\\}");

    private String resultStatus;

    public PayResult(String rawResult) {
        Matcher matcher = STATUS.matcher(rawResult);
        if (matcher.find()) {
            resultStatus = matcher.group(1);
        }
    }

    /** "9000" paid, "8000" pending, "6001" cancelled, other codes failed; null if absent */
    public String getResultStatus() {
        return resultStatus;
    }
}
