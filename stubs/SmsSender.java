// Stand-in for the SMS billing channel, which cannot be had here: it sends no message.
// wasSent() reports false unless a test sets the flag itself through resetSent(true),
// so every purchase stays unpaid, and run() answers it as a failed send (PaymentMenu
// sub-state 3: retry or back).
public final class SmsSender implements Runnable
{
	private static boolean sent = false;
	private String number;
	private String content;

	public void configure(String number, String content)
	{
		this.number = number;
		this.content = content;
	}

	public void run()
	{
		System.out.println("SmsSender stand-in: no message sent to " + number + " (" + content + ")");
		if (!sent)
		{
			PaymentMenu.getInstance().setSubState(3);
		}
	}

	public static boolean wasSent()
	{
		return sent;
	}

	public static void resetSent(boolean value)
	{
		sent = value;
	}
}
