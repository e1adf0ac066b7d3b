/*
 * Carries only the status-related data of an order: identifier, status id, update date, the three
 * result strings and updSeq, each exposed through a plain getter and setter.
 */
package com.sydedex.hh.handhelddata.model.dto;

import java.util.Date;

public class OrderStatusDto extends BaseDto {

    String uniqueId;

    int orderStatusId; // see OrderDto.ORDER_STATUS_* constants

    Date updateDate;

    String adamsResult;

    String rResult;

    String reportResult;

    int updSeq;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getOrderStatusId() {
        return orderStatusId;
    }

    public void setOrderStatusId(int orderStatusId) {
        this.orderStatusId = orderStatusId;
    }

    /**
     * Unlike OrderDto.getUpdateDate, there is no fallback here, so this returns null until
     * setUpdateDate is called.
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getAdamsResult() {
        return adamsResult;
    }

    public void setAdamsResult(String adamsResult) {
        this.adamsResult = adamsResult;
    }

    public String getrResult() {
        return rResult;
    }

    public void setrResult(String rResult) {
        this.rResult = rResult;
    }

    public String getReportResult() {
        return reportResult;
    }

    public void setReportResult(String reportResult) {
        this.reportResult = reportResult;
    }

    public int getUpdSeq() {
        return updSeq;
    }

    public void setUpdSeq(int updSeq) {
        this.updSeq = updSeq;
    }
}
