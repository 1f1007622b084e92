package com.alipay.billing;

/**
 * Stand-in for the Alipay payment service, which can't be had here. No money moves: every
 * payment is answered as not paid (the payer cancelled), unless a test's own call to
 * answerNextPaymentPaid() sets the next answer to paid.
 */
public final class AlipayBilling {
	private static boolean sNextPaid = false;

	private AlipayBilling() {
	}

	/** For tests only: the next payment is answered as paid. */
	public static synchronized void answerNextPaymentPaid() {
		sNextPaid = true;
	}

	/** Asks for the payment of an order; true when it was paid. */
	public static synchronized boolean pay(String orderId, String subject, String body, String amount) {
		boolean paid = sNextPaid;
		sNextPaid = false;
		return paid;
	}
}
