/* Stand-in for the UC game SDK: the result of a payment, sent with events 7 and 8. */
package cn.gundam.sdk.shell.open;

public class OrderInfo {
    public final String orderId;
    public final String cpOrderId;
    public final float orderAmount;

    public OrderInfo(String orderId, String cpOrderId, float orderAmount) {
        this.orderId = orderId;
        this.cpOrderId = cpOrderId;
        this.orderAmount = orderAmount;
    }
}
