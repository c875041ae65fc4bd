/*
 * Plain holder for an order type and its count. Both are strings, so nothing here checks that the
 * count is a number.
 */
package com.melrivan.asonsvendorportal;

public class StackCounts {
	private String orderType;
	private String orderCount;

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(String orderCount) {
		this.orderCount = orderCount;
	}
}
