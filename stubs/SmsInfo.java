// Stand-in for the SMS billing channel, which cannot be had here: the charge-point data that the
// channel would supply. It only carries the values it is given.
public final class SmsInfo
{
	private final int feeType;
	private final int count;
	private final String tip;
	private final String tipTitle;
	private final String tipBody;
	private final String altTipTitle;
	private final String altTipBody;

	public SmsInfo(int feeType, int count, String tip, String tipTitle, String tipBody, String altTipTitle, String altTipBody)
	{
		this.feeType = feeType;
		this.count = count;
		this.tip = tip;
		this.tipTitle = tipTitle;
		this.tipBody = tipBody;
		this.altTipTitle = altTipTitle;
		this.altTipBody = altTipBody;
	}

	public int getFeeType()
	{
		return feeType;
	}

	public int getCount()
	{
		return count;
	}

	public String getTip()
	{
		return tip;
	}

	public String getTipTitle()
	{
		return tipTitle;
	}

	public String getTipBody()
	{
		return tipBody;
	}

	public String getAltTipTitle()
	{
		return altTipTitle;
	}

	public String getAltTipBody()
	{
		return altTipBody;
	}
}
