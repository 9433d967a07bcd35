/**
 * Runs a maximum-priority SmsSender thread that has been configured with the given number and
 * message, and does not wait for the result.
 */
final class SendThread extends Thread {
	private final String number; // 发送信息的联系号码
	private final String content; // 付费内容

	SendThread(PaymentMenu pm, String number, String content) {
		this.number = number;
		this.content = content;
	}

	public final void run() {
			SmsSender sender = new SmsSender();
			sender.configure(number, content);
			Thread sendThread = new Thread(sender);
			sendThread.setPriority(Thread.MAX_PRIORITY);
			sendThread.start();
	}
}
