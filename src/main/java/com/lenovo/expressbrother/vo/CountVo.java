/*
 * Groups a set of counters and rankings, all held as strings with plain getters and setters;
 * nothing here computes, sums or checks them. Any value not set is returned as null, so a caller
 * reading them as numbers must handle null and parse the text.
 */
package com.lenovo.expressbrother.vo;

public class CountVo {
    /**
     * These five counts form one group and the four below another; neither group is kept
     * consistent here, so totalCount is not derived from the others.
     */
    private String totalCount;
    private String readyAllocatedCount;
    private String annotationCount;
    private String chargebackCount;
    private String transferCount;

    private String availableCount;
    private String todayCount;
    /**
     * Rankings are text too, so comparing "10" with "9" as strings puts "10" first; compare them
     * as numbers after parsing.
     */
    private String todayRanking;
    private String monthRanking;

    public String getReadyAllocatedCount() {
        return readyAllocatedCount;
    }

    public void setReadyAllocatedCount(String readyAllocatedCount) {
        this.readyAllocatedCount = readyAllocatedCount;
    }

    public String getAnnotationCount() {
        return annotationCount;
    }

    public void setAnnotationCount(String annotationCount) {
        this.annotationCount = annotationCount;
    }

    public String getChargebackCount() {
        return chargebackCount;
    }

    public void setChargebackCount(String chargebackCount) {
        this.chargebackCount = chargebackCount;
    }

    public String getTransferCount() {
        return transferCount;
    }

    public void setTransferCount(String transferCount) {
        this.transferCount = transferCount;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public String getTodayCount() {
        return todayCount;
    }

    public void setTodayCount(String todayCount) {
        this.todayCount = todayCount;
    }

    public String getAvailableCount() {
        return availableCount;
    }

    public void setAvailableCount(String availableCount) {
        this.availableCount = availableCount;
    }

    public String getTodayRanking() {
        return todayRanking;
    }

    public void setTodayRanking(String todayRanking) {
        this.todayRanking = todayRanking;
    }

    public String getMonthRanking() {
        return monthRanking;
    }

    public void setMonthRanking(String monthRanking) {
        this.monthRanking = monthRanking;
    }
}
