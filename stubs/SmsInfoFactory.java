// Stand-in for the SMS billing channel, which cannot be had here: with no channel to ask, the
// charge point it builds is one message of no known fee type, with empty texts.
public final class SmsInfoFactory
{
	public static SmsInfo create(String appId, String subId, String payCode, String serviceCode, String totalFee)
	{
		return new SmsInfo(0, 1, "", "", "", null, null);
	}
}
