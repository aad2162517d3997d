/*
 * Mutable holder for one payment channel: its id, its display name and whether it is enabled.
 * There is no validation, and fields default to null and false.
 */
package com.alterio.sdk.data;

/**
 * 支付渠道信息
 */
public class PayInfo {
  private String payChannelId;
  private String payChannelName;
  private boolean payChannelEnable;
  public boolean isPayChannelEnable() {
    return payChannelEnable;
  }
  public void setPayChannelEnable(boolean payChannelEnable) {
    this.payChannelEnable = payChannelEnable;
  }
  public String getPayChannelId() {
    return payChannelId;
  }
  public void setPayChannelId(String payChannelId) {
    this.payChannelId = payChannelId;
  }
  public String getPayChannelName() {
    return payChannelName;
  }
  public void setPayChannelName(String payChannelName) {
    this.payChannelName = payChannelName;
  }
}
