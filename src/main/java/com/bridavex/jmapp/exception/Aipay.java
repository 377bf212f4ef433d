package com.bridavex.jmapp.exception;

/**
 * An Alipay order as the payment screen describes it: number, title, body and amount.
 */
public class Aipay {

    public final String orderNo;
    public final String orderTitle;
    public final String orderBody;
    public final String orderMoney;

    public Aipay(String orderNo, String orderTitle, String orderBody, String orderMoney) {
        this.orderNo = orderNo;
        this.orderTitle = orderTitle;
        this.orderBody = orderBody;
        this.orderMoney = orderMoney;
    }
}
